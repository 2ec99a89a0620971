/*
 * Answers the enableMelvarelNotifications channel: success casts the value to Boolean, inserts it
 * at index 0 of the handler's empty list, and sends that list back through the channel reply.
 */
package com.draratra.mytao.sellingent.manager;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class EnableNotificationsReply implements BooleanCallback {
        final ArrayList<Object> wrapped;
        final BasicMessageChannel.Reply<Object> reply;
        EnableNotificationsReply(ArrayList<Object> wrappedList, BasicMessageChannel.Reply<Object> reply) {
          this.wrapped = wrappedList;
          this.reply = reply;
        }
        public void reply(Boolean result) {
          wrapped.add(0, result);
          reply.reply(wrapped);
        }
        @Override
        public void success(Object result) {
          reply((Boolean) result);
        }
        }
