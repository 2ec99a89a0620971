/*
 * Extends Flutter's standard codec with three custom types. writeValue tags a page event with 129,
 * a custom event with 130 and user info with 131, then writes its toList form. readValueOfType
 * reads that nested list back and rebuilds the object with fromList, while other types fall
 * through to the standard codec. The user object inside an event's list passes through the same
 * override, and each write code must match its read case.
 */
package app.pigeon;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class PigeonCodec extends StandardMessageCodec {
  /**
   * Single shared instance; the private constructor prevents others.
   */
  public static final PigeonCodec INSTANCE = new PigeonCodec();
  private PigeonCodec() {}
  @Override
  protected Object readValueOfType(byte type, ByteBuffer buffer) {
    switch (type) {
      case (byte) 129:
        return PageEventMessage.fromList((ArrayList<Object>) readValue(buffer));
      case (byte) 130:
        return CustomEventMessage.fromList((ArrayList<Object>) readValue(buffer));
      case (byte) 131:
        return UserInfo.fromList((ArrayList<Object>) readValue(buffer));
      default:
        return super.readValueOfType(type, buffer);
    }
  }
  @Override
  protected void writeValue(ByteArrayOutputStream stream, Object value) {
    if (value instanceof PageEventMessage) {
      stream.write(129);
      writeValue(stream, ((PageEventMessage) value).toList());
    } else if (value instanceof CustomEventMessage) {
      stream.write(130);
      writeValue(stream, ((CustomEventMessage) value).toList());
    } else if (value instanceof UserInfo) {
      stream.write(131);
      writeValue(stream, ((UserInfo) value).toList());
    } else {
      super.writeValue(stream, value);
    }
  }
}
