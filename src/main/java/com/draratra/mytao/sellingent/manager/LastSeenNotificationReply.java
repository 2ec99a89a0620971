/*
 * Answers the getLastSeenNotification channel: success casts the value to a raw List, puts it
 * first in the wrapped list and sends it, so Dart gets a one-element list holding the whole result
 * list.
 */
package com.draratra.mytao.sellingent.manager;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;
import java.util.List;

class LastSeenNotificationReply implements ResultCallback {
        final ArrayList<Object> wrapped;
        final BasicMessageChannel.Reply<Object> reply;
        LastSeenNotificationReply(ArrayList<Object> wrappedList, BasicMessageChannel.Reply<Object> reply) {
          this.wrapped = wrappedList;
          this.reply = reply;
        }
        public void reply(List result) {
          wrapped.add(0, result);
          reply.reply(wrapped);
        }
        @Override
        public void success(Object result) {
          reply((List) result);
        }
        }
