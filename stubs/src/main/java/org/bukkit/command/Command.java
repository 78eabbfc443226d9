// Stand-in for Bukkit's Command: PluginNet calls none of its members.
package org.bukkit.command;

public class Command {}
