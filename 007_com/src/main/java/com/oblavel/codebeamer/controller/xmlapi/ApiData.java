/*
 * Holds a command string and an identifiable DTO as a mutable bean; both start null and change
 * only through the setters.
 */
package com.oblavel.codebeamer.controller.xmlapi;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

public class ApiData {
    private String command;

    private IdentifiableDto dto;

    public ApiData() {}

    public String getCommand() {
        return this.command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public IdentifiableDto getDto() {
        return this.dto;
    }

    public void setDto(IdentifiableDto data) {
        this.dto = data;
    }
}
