// Stand-in for a Bukkit server: enables the plug-in jars in plugins/ and hands them console commands;
// "stop" or the end of input disables them. With no plug-ins it just waits for "stop".
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.util.*;
import org.bukkit.command.Command;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plug-in from each jar in plugins/, enables them all, sends each console line to the
 * first plug-in declaring its first word as a command, then disables them all.
 */
public class ServerMain {

    public static final List<JavaPlugin> plugins = new ArrayList<>();

    public static JavaPlugin load(ClassLoader loader) throws Exception {
        Map<?, ?> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin p = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        p.name = (String) yml.get("name");
        p.commands = (Map<?, ?>) yml.get("commands");
        plugins.add(p);
        return p;
    }

    public static void dispatch(String line) {
        String[] w = line.trim().split("\\s+");
        for(JavaPlugin p : plugins)
            if(p.commands.get(w[0]) instanceof Map<?, ?> c) {
                if(!p.onCommand(System.out::println, new Command(), w[0], Arrays.copyOfRange(w, 1, w.length)))
                    System.out.println(c.get("usage"));
                return;
            }
        System.out.println("Unknown command: " + w[0]);
    }

    public static void main(String[] args) throws Exception {
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if(jars != null)
            for(File j : jars)
                load(new URLClassLoader(new URL[] {j.toURI().toURL()}));
        for(JavaPlugin p : plugins)
            p.onEnable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String l; (l = in.readLine()) != null && !l.trim().equals("stop"); )
            dispatch(l);
        for(JavaPlugin p : plugins)
            p.onDisable();
    }
}
