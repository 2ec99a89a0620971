/*
 * Answers the page-event channel call with a Boolean: success casts the result, places it first in
 * the shared list, and sends that list through the Flutter reply.
 */
package app.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class SendPageEventCallback implements ResultCallback {
    final ArrayList list;
    final BasicMessageChannel.Reply reply;
    SendPageEventCallback(ArrayList list, BasicMessageChannel.Reply reply) {
            this.list = list;
            this.reply = reply;
        }

    public void replyBoolean(Boolean resultArg) {
        list.add(0, resultArg);
        reply.reply(list);
    }

    @Override
    public void success(Object result) {
        replyBoolean((Boolean) result);
    }
}
