/*
 * Event kinds; each index is the integer the codec sends to Dart.
 */
package com.draratra.mytao.sellingent.manager;

public enum MelvarelEventType {
    EVENT_USER_LOGIN(0),
    EVENT_USER_LOGOUT(1),
    EVENT_USER(2);

    final int index;
    private MelvarelEventType(int index) {
        this.index = index;
    }
}
