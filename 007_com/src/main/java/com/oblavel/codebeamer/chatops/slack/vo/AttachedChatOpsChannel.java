package com.oblavel.codebeamer.chatops.slack.vo;

import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;

import org.springframework.context.MessageSource;

/**
 * A channel attached to a work item, as shown to the client.
 */
public class AttachedChatOpsChannel {

    private Integer id;
    private String externalChannelId;
    private String name;
    private boolean privateChannel;

    /**
     * Copies the values once; later changes to the DTO don't show here. The channel must not be
     * null.
     */
    public AttachedChatOpsChannel(ChatOpsChannelDto channel, MessageSource messageSource) {
        // Internal id, as opposed to the platform's externalChannelId.
        this.id = channel.getId();
        this.externalChannelId = channel.getExternalChannelId();
        this.name = channel.getName();
        this.privateChannel = channel.isPrivate();
    }


    public Integer getId() {
        return id;
    }


    public String getExternalChannelId() {
        return externalChannelId;
    }


    public String getName() {
        return name;
    }


    public boolean isPrivateChannel() {
        return privateChannel;
    }

}
