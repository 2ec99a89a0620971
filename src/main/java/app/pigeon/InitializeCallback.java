/*
 * Answers the initialize channel call with a Boolean: success casts the result, inserts it at
 * index 0 of the shared list, and passes that list to the Flutter reply.
 */
package app.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class InitializeCallback implements ResultCallback {
    final ArrayList list;
    final BasicMessageChannel.Reply reply;
        InitializeCallback(ArrayList list, BasicMessageChannel.Reply reply) {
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
