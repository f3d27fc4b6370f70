// Stand-in for Minecraft's Scoreboard: teams and which team each name is on.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named '" + name + "' already exists");
        PlayerTeam t = new PlayerTeam(name); teams.put(name, t); return t;
    }
    /**
     * The game's scoreboard also calls its team-removed hook here, which a server uses to tell
     * clients; this stub notifies nothing.
     */
    public void removePlayerTeam(PlayerTeam t) { teams.remove(t.getName()); t.getPlayers().forEach(teamOf::remove); }
    public PlayerTeam getPlayersTeam(String player) { return teamOf.get(player); }
    public boolean addPlayerToTeam(String player, PlayerTeam t) {
        PlayerTeam old = teamOf.get(player);
        if (old != null) old.getPlayers().remove(player);
        teamOf.put(player, t); t.getPlayers().add(player); return true;
    }
    public void removePlayerFromTeam(String player, PlayerTeam t) {
        if (teamOf.get(player) != t) throw new IllegalStateException("Player is either on another team or not on any team");
        teamOf.remove(player); t.getPlayers().remove(player);
    }
    public boolean removePlayerFromTeam(String player) { PlayerTeam t = teamOf.remove(player); if (t != null) t.getPlayers().remove(player); return t != null; }
}
