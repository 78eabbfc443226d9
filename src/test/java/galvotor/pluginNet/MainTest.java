/*
 * Runs the PluginNet Main plug-in end to end: enable writes a config, loads the plug-in from the
 * test class path with ServerMain.load and enables it, and the tests then check folders, instance
 * processes and console replies. Commands pass through ServerMain.dispatch. After each test,
 * restarts are switched off before every running instance is force-stopped, so their exits do not
 * reach Main.notifyServerKill.
 */
package galvotor.pluginNet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.ArrayList;

import org.bukkit.plugin.java.*;
import org.junit.jupiter.api.*;

// Runs in target/run, with the stand-in server's jar as the template's sub-server.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MainTest {

    static final Path CONFIG = Paths.get("plugins/PluginNet/config.yml"), SERVERS = Paths.get("servers");
    static final String JAVA = System.getProperty("java.home");
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    Main main;

    @BeforeAll
    static void template() throws Exception {
        // From here on, the dispatcher's replies and any other System.out text land in OUT, which
        // run reads.
        System.setOut(new PrintStream(OUT, true));
        Files.createDirectories(CONFIG.getParent());
        Files.createDirectories(Paths.get("templates/lobby"));
        Files.copy(Paths.get(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                Paths.get("templates/lobby/server.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    String enable(String os, String java, int min) throws Exception {
        // Main and ServerMain keep static lists between tests, and kill() turned restarts off, so
        // all are reset before each load.
        Main.servers.clear();
        Main.runningServers.clear();
        Main.doRestartServers = true;
        ServerMain.plugins.clear();
        String config = "server_settings: {dir: servers, reset_old: true, java_path: " + java + ", os: " + os
                + "}\nservers: {lobby: {template: templates/lobby, file: server.jar, min_count: " + min + "}}";
        // A null os leaves no config file, so enabling must fall back to the default.
        if(os == null)
            Files.deleteIfExists(CONFIG);
        else
            Files.writeString(CONFIG, config);
        main = (Main) ServerMain.load(getClass().getClassLoader());
        main.onEnable();
        return config;
    }

    String run(String line) {
        OUT.reset();
        ServerMain.dispatch(line);
        return OUT.toString();
    }

    Process process(int index) {
        return Main.runningServers.get(index).process;
    }

    @AfterEach
    void kill() {
        Main.doRestartServers = false;
        // A copy is walked, so runningServers can change while instances stop.
        for(Server s : new ArrayList<>(Main.runningServers))
            main.forceStopServer(s.name, s.id);
    }

    @Test
    void enableWritesDefaultConfigEmptiesOldFolderAndStartsMinCount() throws Exception {
        // A leftover folder that enabling is expected to remove.
        Files.createDirectories(SERVERS.resolve("old"));
        enable(null, null, 0);
        assertTrue(Files.exists(CONFIG));
        assertFalse(Files.exists(SERVERS.resolve("old")));
        assertTrue(Files.exists(SERVERS.resolve("lobby-0/server.jar")));
        assertTrue(process(0).isAlive());
    }

    @Test
    void existingConfigIsKeptWindowsJavaPathIsUsedAsGivenAndOnlyTheShortfallStarts() throws Exception {
        String config = enable("windows", JAVA + "/bin/java", 2);
        assertEquals(config, Files.readString(CONFIG));
        assertEquals(JAVA + "/bin/java", Main.javaPath);
        // Two instances already run with min_count 2, so reloading counts must start none.
        main.reloadCounts();
        assertEquals(2, Main.runningServers.size());
    }

    @Test
    void killedInstanceIsReplacedUnderTheFreedNumber() throws Exception {
        enable("linux", JAVA, 1);
        Server old = Main.runningServers.get(0);
        old.process.destroyForcibly();
        // Polls up to 100 times, 100 ms apart, until the list holds a server again and no longer
        // holds the killed one.
        for(int k = 0; k < 100 && (Main.runningServers.isEmpty() || Main.runningServers.contains(old)); k++)
            Thread.sleep(100);
        assertEquals(0, Main.runningServers.get(0).id);
        assertTrue(process(0).isAlive());
    }

    @Test
    void commandsAndPublicCallsStartStopAndForceStopInstances() throws Exception {
        enable("linux", JAVA, 2);
        // Instances 0 and 1 run, so the command starts number 2 and startServer then starts 3.
        assertTrue(run("startserver lobby").contains("\"lobby\" 2"));
        main.startServer("lobby");
        Process p0 = process(0), p1 = process(1), p2 = process(2), p3 = process(3);
        run("stopserver lobby 2");
        main.stopServer("lobby", 3);
        run("forcestopserver lobby 0");
        main.forceStopServer("lobby", 1);
        // A normal stop ends with exit code 0, and a forced one ends with any other code.
        assertEquals(0, p2.waitFor());
        assertEquals(0, p3.waitFor());
        assertNotEquals(0, p0.waitFor());
        assertNotEquals(0, p1.waitFor());
    }

    @Test
    void mistakePrintsUsageAndChangesNothing() throws Exception {
        enable("linux", JAVA, 1);
        assertTrue(run("stopserver lobby").contains("/stopserver <name> <number>"));
        // An unknown name still gets the command's usage, not the unknown-command line.
        assertTrue(run("startserver nope").contains("/startserver <name>"));
        assertEquals(1, Main.runningServers.size());
        assertTrue(process(0).isAlive());
    }

    @Test
    void stoppluginStopsEveryInstanceAndASecondDisableDoesNothing() throws Exception {
        enable("linux", JAVA, 3);
        ArrayList<Server> all = new ArrayList<>(Main.runningServers);
        // No usage text in the reply means onCommand accepted the command.
        assertFalse(run("stopplugin").contains("/stopplugin"));
        for(Server s : all)
            assertFalse(s.process.isAlive());
        assertFalse(Files.exists(SERVERS));
        // The folder is remade after disable removed it; its surviving a second onDisable shows
        // that this call did nothing.
        Files.createDirectories(SERVERS);
        main.onDisable();
        assertTrue(Files.exists(SERVERS));
    }
}
