/*
 * Lists the member kinds a member field may accept, each paired with a distinct power-of-two bit
 * value.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

public enum MemberType {
    USER(2),
    ROLE(8),
    GROUP(4);

    private int memberTypeBit;

    MemberType(int memberTypeValue) {
        this.memberTypeBit = memberTypeValue;
    }

    public int getMemberTypeBit() {
        return memberTypeBit;
    }
}
