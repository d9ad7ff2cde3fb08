/*
 * Tests the whole CLI path, from VeldenexCli.run through parsing to the peer commands, and checks
 * the results through CaServerStandIn and the captured log. Each test gets its own state file
 * through the standin.state property and starts with an empty log buffer, so ids begin at 1. The
 * peer helper puts the superadmin credentials after the given words, so bare values come first.
 */
package org.veldenex.ui.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.veldenex.ui.cli.infrastructure.command.CommandResult.AUTHORIZATION_FAILURE;
import static org.veldenex.ui.cli.infrastructure.command.CommandResult.CLI_FAILURE;
import static org.veldenex.ui.cli.infrastructure.command.CommandResult.FUNCTIONAL_FAILURE;
import static org.veldenex.ui.cli.infrastructure.command.CommandResult.SUCCESS;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerState;
import org.veldenex.standin.CaServerStandIn;
import org.veldenex.ui.cli.infrastructure.command.CommandResult;

/**
 * Runs the peer commands through the start, against the CA server stand-in with a fresh state.
 */
class VeldenexCliTest {

    /**
     * An https URL, which create accepts.
     */
    private static final String URL = "https://peer.example.org/";
    /**
     * Static and shared, since the appender is added only once. freshState empties it before each
     * test.
     */
    private static final StringWriter output = new StringWriter();
    private final CaServerStandIn server = new CaServerStandIn();

    @BeforeAll
    static void captureOutput() {
        // "%m%n" writes just the message and a newline, so assertions can match exact lines. The
        // root logger also receives every command's logger.
        Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m%n"), output));
    }

    @BeforeEach
    void freshState(@TempDir Path directory) {
        // A new file in the JUnit temp directory, so no test sees another test's peers or flags.
        System.setProperty("standin.state", directory.resolve("standin.state").toString());
        output.getBuffer().setLength(0);
    }

    /** Runs "peer" with the arguments, as the sample data's superadmin. */
    private static CommandResult peer(String... arguments) {
        // Joins "peer", the arguments and the credentials into one array, so peer("list") runs
        // "peer list -u superadmin --clipassword foo123".
        return VeldenexCli.run(Stream.of(new String[] { "peer" }, arguments, new String[] { "-u", "superadmin", "--clipassword", "foo123" })
                .flatMap(Stream::of).toArray(String[]::new));
    }

    private static void createPeer(String name) {
        // A disabled peer with a binding. Each call takes the next id.
        assertEquals(SUCCESS, peer("create", name, "disabled", URL, "myakb"));
    }

    @Test
    void createStoresPeer() {
        assertEquals(SUCCESS, peer("create", "myname", "enabled", URL, "myakb"));
        final PeerOutgoingInformation peer = server.find(1);
        assertEquals("myname", peer.getName());
        assertEquals(PeerState.ENABLED, peer.getState());
        assertEquals(URL, peer.getUrl());
    }

    @Test
    void editChangesPeer() {
        createPeer("myname");
        // The bare "1" picks the peer. --max-parallel-requests is read back as
        // getLongHangingConnectionsMax.
        assertEquals(SUCCESS, peer("edit", "1", "--name", "newname", "--state", "ENABLED", "--max-parallel-requests", "8"));
        final PeerOutgoingInformation peer = server.find(1);
        assertEquals("newname", peer.getName());
        assertEquals(PeerState.ENABLED, peer.getState());
        assertEquals(8, peer.getLongHangingConnectionsMax());
    }

    @Test
    void listShowsSortedPeers() {
        createPeer("zeta");
        createPeer("alpha");
        assertEquals(SUCCESS, peer("list"));
        final String listed = output.toString();
        // The row shows four spaces of indentation, then each cell padded to its column width plus
        // two. "alpha" has id 2 because it was created second.
        assertTrue(listed.contains("    alpha  2   " + URL + "  DISABLED  No synchronization in progress.\n"), listed);
        // Sorted by name, even though zeta has the lower id.
        assertTrue(listed.indexOf("alpha") < listed.indexOf("zeta"), listed);
        assertTrue(listed.indexOf("CN=peer-node-1") < listed.indexOf("CN=peer-node-2"), listed);
        // The incoming row ends with the last contact in the ISO form that getLastUpdateString
        // gives.
        assertTrue(listed.contains("127.0.0.2       2026-12-15T10:00:00Z  [Auditor, PeerConnectorRole]"), listed);
    }

    @Test
    void configSetsFlags() {
        // The flag values are read without regard to case, so FALSE and false both switch a
        // direction off.
        assertEquals(SUCCESS, peer("config", "--enable-in", "FALSE", "--enable-out", "false"));
        assertFalse(CaServerStandIn.load().incomingEnabled);
        assertFalse(CaServerStandIn.load().outgoingEnabled);
    }

    @Test
    void removeDropsPeerOnce() {
        createPeer("myname");
        assertEquals(SUCCESS, peer("remove", "1"));
        assertNull(server.find(1));
        // Removing the same id a second time fails as a command-line error.
        assertEquals(CLI_FAILURE, peer("remove", "1"));
    }

    @Test
    void syncStartsTask() {
        createPeer("myname");
        // The comma splits the issuer filter into two names. The status shows them as subject DNs
        // and the profile name as id 9.
        assertEquals(SUCCESS, peer("sync", "1", "--issuer-filter", "ManagementCA,IssuingCA", "--cert-profile-filter", "SERVER"));
        assertTrue(server.getBackgroundTaskStatus("PeerSyncTask", 1).startsWith(
                "Synchronizing issuers [CN=ManagementCA,O=Veldenex Sample,C=SE, CN=IssuingCA,O=Veldenex Sample,C=SE], profiles [9],"));
    }

    @Test
    void usage() {
        // Help succeeds without credentials, since CommandBase handles it before the mandatory
        // check.
        assertEquals(SUCCESS, VeldenexCli.run("peer", "create", "--help"));
        // The usage opens with the command's full help text, then one blank line, then the
        // parameters.
        assertTrue(output.toString().startsWith("Add a peer connection.\n\nParameters:\n"), output.toString());
        assertTrue(output.toString().contains("    --akb <Authentication Key Binding> (optional): "), output.toString());
        // An unknown command word fails and logs the list of every command.
        assertEquals(CLI_FAILURE, VeldenexCli.run("peer", "nothing"));
        assertTrue(output.toString().contains("VELDENEX Enterprise CLI\n\nCommands:\n    peer create - Add a peer connection.\n"));
        assertTrue(output.toString().contains("    peer sync - Forces an outgoing"));
    }

    @Test
    void parsing() {
        // The keyed --name is skipped when the bare values are placed, so "disabled", the URL and
        // "myakb" still fill the next standalone slots.
        assertEquals(SUCCESS, peer("create", "--name", "myname", "disabled", URL, "myakb"));
        assertEquals(PeerState.DISABLED, server.find(1).getState());
        // An extra bare value, an unknown key, a missing peer and a final key without a value each
        // fail, and none of them changes the stored name.
        assertEquals(CLI_FAILURE, peer("edit", "1", "newname"));
        assertEquals(CLI_FAILURE, peer("edit", "1", "--colour", "red"));
        assertEquals(CLI_FAILURE, peer("edit", "--name", "newname"));
        // The credentials come first here, so "--name" is the last word and lacks its value.
        assertEquals(CLI_FAILURE, VeldenexCli.run("peer", "edit", "-u", "superadmin", "--clipassword", "foo123", "1", "--name"));
        assertEquals("myname", server.find(1).getName());
    }

    @Test
    void createRejectsBadInput() {
        // The state is matched without regard to case, while "paused" is not a state.
        assertEquals(SUCCESS, peer("create", "myname", "DisAbled", URL, "myakb"));
        assertEquals(PeerState.DISABLED, server.find(1).getState());
        assertEquals(CLI_FAILURE, peer("create", "other", "paused", URL, "myakb"));
        // Only an https URL is accepted. An http URL or a bare host name fails.
        assertEquals(CLI_FAILURE, peer("create", "other", "enabled", "http://peer.example.org/", "myakb"));
        assertEquals(CLI_FAILURE, peer("create", "other", "enabled", "peer.example.org", "myakb"));
        // An enabled peer needs a binding, and so does a binding that the server knows and
        // accepts. A disabled peer may omit it, as the last create shows.
        assertEquals(CLI_FAILURE, peer("create", "other", "enabled", URL));
        assertEquals(CLI_FAILURE, peer("create", "other", "enabled", URL, "nosuchakb"));
        assertEquals(CLI_FAILURE, peer("create", "other", "enabled", URL, "oldakb"));
        // None of the failed creates stored a peer, so the next success still gets id 2.
        assertNull(server.find(2));
        assertEquals(SUCCESS, peer("create", "other", "disabled", URL));
        assertEquals("other", server.find(2).getName());
    }

    @Test
    void editRejectsBadInput() {
        createPeer("myname");
        // The peer must be given as a number and must exist.
        assertEquals(CLI_FAILURE, peer("edit", "one", "--name", "newname"));
        assertEquals(CLI_FAILURE, peer("edit", "2", "--name", "newname"));
        // Setting the current name succeeds but reports that nothing changed.
        assertEquals(SUCCESS, peer("edit", "1", "--name", "myname"));
        assertTrue(output.toString().contains("No changes were done."));
        // A min of 5, above the default max of 4, and a min of 0 are both refused. The name given
        // in the same run is not stored either.
        assertEquals(CLI_FAILURE, peer("edit", "1", "--name", "newname", "--min-parallel-requests", "5"));
        assertEquals(CLI_FAILURE, peer("edit", "1", "--name", "newname", "--min-parallel-requests", "0"));
        assertEquals("myname", server.find(1).getName());
        assertEquals(1, server.find(1).getLongHangingConnectionsMin());
    }

    @Test
    void syncRules() {
        createPeer("myname");
        // A bad issuer, profile or timeout fails before any task starts.
        assertEquals(CLI_FAILURE, peer("sync", "1", "--issuer-filter", "NoSuchCA"));
        assertEquals(CLI_FAILURE, peer("sync", "1", "--cert-profile-filter", "NOSUCH"));
        assertEquals(CLI_FAILURE, peer("sync", "1", "--timeout", "soon"));
        assertNull(server.getBackgroundTaskStatus("PeerSyncTask", 1));
        // Flags take no value, and each one is recorded in the task's status.
        assertEquals(SUCCESS, peer("sync", "1", "--do-not-push-integrity", "--ignore-update-time", "--only-check"));
        // A second sync of a peer whose task is still recorded gives FUNCTIONAL_FAILURE.
        assertEquals(FUNCTIONAL_FAILURE, peer("sync", "1"));
        // The status still shows the first sync's options, so the failed second sync replaced
        // nothing. With no filters it says "all", and the options not given keep their defaults.
        assertTrue(server.getBackgroundTaskStatus("PeerSyncTask", 1).endsWith("issuers all, profiles all, pushCertificates=true, "
                + "pushIntegrity=false, onlySyncRevoked=false, ignoreUpdateTime=true, dontStoreCertificateMetadata=false, "
                + "skipRowEstimation=false, onlyCheck=true"));
    }

    @Test
    void configAppliesIncomingBeforeCheckingOutgoing() {
        // An unreadable value fails and leaves incoming enabled.
        assertEquals(CLI_FAILURE, peer("config", "--enable-in", "yes"));
        assertTrue(CaServerStandIn.load().incomingEnabled);
        // --enable-in is applied before --enable-out is checked, so a bad outgoing value still
        // leaves incoming switched off.
        assertEquals(CLI_FAILURE, peer("config", "--enable-in", "false", "--enable-out", "maybe"));
        assertFalse(CaServerStandIn.load().incomingEnabled);
        assertTrue(CaServerStandIn.load().outgoingEnabled);
    }

    @Test
    void wrongPasswordIsNotAuthorized() {
        // A wrong password gives AUTHORIZATION_FAILURE, exit code 3, and nothing is stored.
        assertEquals(AUTHORIZATION_FAILURE,
                VeldenexCli.run("peer", "create", "myname", "enabled", URL, "myakb", "-u", "superadmin", "--clipassword", "wrong"));
        assertNull(server.find(1));
    }
}
