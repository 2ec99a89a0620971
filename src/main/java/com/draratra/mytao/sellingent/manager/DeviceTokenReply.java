/*
 * Answers the getDeviceToken channel: success casts the value to String, places it first in the
 * empty wrapped list and replies with that one-element list; a non-String value throws
 * ClassCastException first.
 */
package com.draratra.mytao.sellingent.manager;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class DeviceTokenReply implements ResultCallback {
        final ArrayList<Object> wrapped;
        final BasicMessageChannel.Reply<Object> reply;
        DeviceTokenReply(ArrayList<Object> wrappedList, BasicMessageChannel.Reply<Object> reply) {
          this.wrapped = wrappedList;
          this.reply = reply;
        }
        public void reply(String result) {
          wrapped.add(0, result);
          reply.reply(wrapped);
        }
        @Override
        public void success(Object result) {
          reply((String) result);
        }
        }
