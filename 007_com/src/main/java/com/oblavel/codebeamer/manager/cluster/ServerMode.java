/*
 * Two server roles, each with a lowercase alias, and text can be resolved from either the alias or
 * the name.
 */
package com.oblavel.codebeamer.manager.cluster;

import org.apache.commons.lang3.StringUtils;

public enum ServerMode {
    MASTER("active"), BACKUP("passive");

    private String alias;

    ServerMode(String alias) {
        this.alias = alias;
    }

    /**
     * Case is ignored for both forms, so "Passive" and "backup" both give BACKUP, while null or
     * unknown text throws IllegalArgumentException.
     */
    public static ServerMode getByAlias(String alias) {
        for (ServerMode serverMode : values()) {
            if (StringUtils.equalsIgnoreCase(serverMode.alias, alias) || StringUtils.equalsIgnoreCase(serverMode.name(), alias)) {
                return serverMode;
            }
        }

        throw new IllegalArgumentException("Server mode cannot be resolved: " + alias);
    }

}
