/*
 * Stand-in (stubs/, see README) for the CA server that the CLI calls remotely. It serves the
 * sessions the commands use from a data file (-Dstandin.data, default stubs/standin.properties)
 * and keeps what the commands change in a state file (-Dstandin.state, default
 * target/standin.state), read at each call and written after each change.
 */
package org.veldenex.standin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionRemote;
import org.cesecore.certificates.certificateprofile.CertificateProfileSessionRemote;
import org.cesecore.keybind.InternalKeyBindingInfo;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionRemote;
import org.cesecore.keybind.InternalKeyBindingStatus;
import org.cesecore.roles.Role;
import org.cesecore.roles.management.RoleSessionRemote;
import org.veldenex.peerconnector.BackgroundTaskSessionRemote;
import org.veldenex.peerconnector.PeerConnectionSessionRemote;
import org.veldenex.peerconnector.PeerIncomingInformation;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerState;

public class CaServerStandIn implements PeerConnectionSessionRemote, BackgroundTaskSessionRemote, InternalKeyBindingMgmtSessionRemote,
        CaSessionRemote, CertificateProfileSessionRemote, RoleSessionRemote {

    private static final String PEER_SYNC_TASK = "PeerSyncTask";

    /** A started sync task: when, for how long (ms) and what was asked. */
    public record SyncTask(long started, long timeout, String status) implements Serializable {
        boolean inProgress() {
            return System.currentTimeMillis() - started < timeout;
        }
    }

    /** What the commands change. */
    public static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        public final TreeMap<Integer, PeerOutgoingInformation> peers = new TreeMap<>();
        public final Map<Integer, SyncTask> syncTasks = new HashMap<>();
        public boolean incomingEnabled = true;
        public boolean outgoingEnabled = true;
    }

    public static State load() {
        final Path path = statePath();
        if (!Files.exists(path)) {
            return new State();
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(path))) {
            return (State) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    private static void save(State state) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(statePath().toFile()))) {
            out.writeObject(state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path statePath() {
        return Path.of(System.getProperty("standin.state", "target/standin.state"));
    }

    private static Properties data() {
        final Properties data = new Properties();
        try (InputStreamReader in = new InputStreamReader(
                new FileInputStream(System.getProperty("standin.data", "stubs/standin.properties")), StandardCharsets.UTF_8)) {
            data.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    /** The data entries whose key starts with the prefix, by the rest of the key, their fields split at ';'. */
    private static Map<String, String[]> entries(String prefix) {
        final Map<String, String[]> entries = new TreeMap<>();
        final Properties data = data();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                entries.put(key.substring(prefix.length()), data.getProperty(key).split(";"));
            }
        }
        return entries;
    }

    private static boolean accepted(AuthenticationToken token) {
        return token != null && token.getPassword() != null && token.getPassword().equals(data().getProperty("user." + token.getName()));
    }

    private static void authorize(AuthenticationToken token) throws AuthorizationDeniedException {
        // Authorization here is only a password match against the data file's user entries, not
        // the access rules the server checks for a token.
        if (!accepted(token)) {
            throw new AuthorizationDeniedException("User " + token + " was not authenticated with that password.");
        }
    }

    /** Makes the change to the stored state for an accepted token. */
    private static void change(AuthenticationToken token, Consumer<State> change) throws AuthorizationDeniedException {
        authorize(token);
        final State stored = load();
        change.accept(stored);
        save(stored);
    }

    @Override
    public PeerOutgoingInformation createOutgoingPeer(AuthenticationToken authenticationToken, String name, PeerState state, String url,
            Integer authenticationKeyBindingId) throws AuthorizationDeniedException {
        authorize(authenticationToken);
        final State stored = load();
        final int id = stored.peers.isEmpty() ? 1 : stored.peers.lastKey() + 1;
        final PeerOutgoingInformation peer = new PeerOutgoingInformation(id, name, state, url, authenticationKeyBindingId);
        stored.peers.put(id, peer);
        save(stored);
        return peer;
    }

    @Override
    public PeerOutgoingInformation find(int id) {
        return load().peers.get(id);
    }

    @Override
    public void update(AuthenticationToken authenticationToken, PeerOutgoingInformation peer) throws AuthorizationDeniedException {
        change(authenticationToken, stored -> stored.peers.put(peer.getId(), peer));
    }

    @Override
    public boolean remove(AuthenticationToken authenticationToken, int id, boolean removeBackgroundTasks) throws AuthorizationDeniedException {
        authorize(authenticationToken);
        final State stored = load();
        final boolean removed = stored.peers.remove(id) != null;
        if (removeBackgroundTasks) {
            stored.syncTasks.remove(id);
        }
        save(stored);
        return removed;
    }

    @Override
    public List<PeerOutgoingInformation> findAllAuthorized(AuthenticationToken authenticationToken) {
        return accepted(authenticationToken) ? new ArrayList<>(load().peers.values()) : new ArrayList<>();
    }

    @Override
    public List<PeerIncomingInformation> getAllIncomingConnections() {
        final List<PeerIncomingInformation> incoming = new ArrayList<>();
        entries("incoming.").forEach((id, fields) -> incoming.add(new PeerIncomingInformation(Integer.parseInt(id),
                new AuthenticationToken(fields[0], null), fields[1], Long.parseLong(fields[2]))));
        return incoming;
    }

    @Override
    public void setEnabledIncomingConnections(AuthenticationToken authenticationToken, boolean enabled) throws AuthorizationDeniedException {
        change(authenticationToken, stored -> stored.incomingEnabled = enabled);
    }

    @Override
    public void setEnabledOutgoingConnections(AuthenticationToken authenticationToken, boolean enabled) throws AuthorizationDeniedException {
        change(authenticationToken, stored -> stored.outgoingEnabled = enabled);
    }

    @Override
    public String getBackgroundTaskStatus(String taskType, int peerId) {
        final SyncTask task = load().syncTasks.get(peerId);
        return PEER_SYNC_TASK.equals(taskType) && task != null && task.inProgress() ? task.status() : null;
    }

    @Override
    public boolean startPeerSyncTask(AuthenticationToken authenticationToken, long timeout, PeerOutgoingInformation peer,
            List<String> issuerDns, List<Integer> certificateProfileIds, boolean pushCertificates, boolean pushIntegrity,
            boolean onlySyncRevoked, boolean ignoreUpdateTime, boolean dontStoreCertificateMetadata, boolean skipRowEstimation,
            boolean onlyCheck) throws AuthorizationDeniedException {
        authorize(authenticationToken);
        final State stored = load();
        final SyncTask running = stored.syncTasks.get(peer.getId());
        if (running != null && running.inProgress()) {
            return false;
        }
        final String status = "Synchronizing issuers " + (issuerDns == null ? "all" : issuerDns) + ", profiles "
                + (certificateProfileIds == null ? "all" : certificateProfileIds) + ", pushCertificates=" + pushCertificates
                + ", pushIntegrity=" + pushIntegrity + ", onlySyncRevoked=" + onlySyncRevoked + ", ignoreUpdateTime=" + ignoreUpdateTime
                + ", dontStoreCertificateMetadata=" + dontStoreCertificateMetadata + ", skipRowEstimation=" + skipRowEstimation
                + ", onlyCheck=" + onlyCheck;
        stored.syncTasks.put(peer.getId(), new SyncTask(System.currentTimeMillis(), timeout, status));
        save(stored);
        return true;
    }

    @Override
    public List<InternalKeyBindingInfo> getInternalKeyBindingInfos(AuthenticationToken authenticationToken, String type) {
        final List<InternalKeyBindingInfo> keyBindings = new ArrayList<>();
        // The token is ignored, so every caller gets all data-file bindings of that type, while
        // the server's session returns only those the token may view.
        entries("keybinding.").forEach((id, fields) -> {
            if (fields[1].equals(type)) {
                keyBindings.add(new InternalKeyBindingInfo(Integer.parseInt(id), fields[0], InternalKeyBindingStatus.valueOf(fields[2])));
            }
        });
        return keyBindings;
    }

    @Override
    public CAInfo getCAInfo(AuthenticationToken authenticationToken, String caName) throws AuthorizationDeniedException {
        authorize(authenticationToken);
        // The CA comes from a data-file ca entry and carries only its subject DN, while the real
        // session returns the stored CA's full information.
        final String subjectDn = data().getProperty("ca." + caName);
        return subjectDn == null ? null : new CAInfo(subjectDn);
    }

    @Override
    public int getCertificateProfileId(String name) {
        return Integer.parseInt(data().getProperty("certprofile." + name, "0"));
    }

    @Override
    public List<Role> getRolesAuthenticationTokenIsMemberOfRemote(AuthenticationToken admin, AuthenticationToken member) {
        final List<Role> roles = new ArrayList<>();
        if (accepted(admin)) {
            // Membership is found by matching the member token's string form against a role's
            // listed names, not by the role member rules the server evaluates.
            entries("role.").forEach((name, members) -> {
                if (List.of(members).contains(member.toString())) {
                    roles.add(new Role(name));
                }
            });
        }
        return roles;
    }
}
