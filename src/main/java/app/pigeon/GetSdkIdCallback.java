/*
 * Answers the SDK id channel call: success casts the result to String, inserts it at index 0 of
 * the list shared with the handler, and sends that list as the Flutter reply.
 */
package app.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

class GetSdkIdCallback implements ResultCallback {
  final ArrayList list;
  final BasicMessageChannel.Reply reply;
        GetSdkIdCallback(ArrayList list, BasicMessageChannel.Reply reply) {
            this.list = list;
            this.reply = reply;
        }
    public void replyString(String resultArg) {
  list.add(0, resultArg);
  reply.reply(list);
    }

    @Override
    public void success(Object result) {
    replyString((String) result);
    }
}
