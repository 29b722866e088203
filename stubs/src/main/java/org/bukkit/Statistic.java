// Stand-in for Bukkit's Statistic: a few vanilla statistics of each type.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, JUMP, DEATHS, MOB_KILLS, PLAYER_KILLS, WALK_ONE_CM, LEAVE_GAME,
    MINE_BLOCK(Type.BLOCK),
    USE_ITEM(Type.ITEM), BREAK_ITEM(Type.ITEM), CRAFT_ITEM(Type.ITEM), PICKUP(Type.ITEM), DROP(Type.ITEM),
    KILL_ENTITY(Type.ENTITY), ENTITY_KILLED_BY(Type.ENTITY);

    private final Type type;

    Statistic() {
        this(Type.UNTYPED);
    }

    Statistic(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public boolean isSubstatistic() {
        return type != Type.UNTYPED;
    }

    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }
}
