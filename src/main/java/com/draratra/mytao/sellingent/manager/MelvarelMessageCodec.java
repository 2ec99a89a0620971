/*
 * Extends Flutter's standard codec with three extra type tags. Tag 129 carries MelvarelEventType
 * as its index, and tags 130 and 131 carry the two request classes as lists. Every other value
 * uses the standard encoding. Reading and writing must agree on each tag.
 */
package com.draratra.mytao.sellingent.manager;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class MelvarelMessageCodec extends StandardMessageCodec {
        public static final MelvarelMessageCodec INSTANCE = new MelvarelMessageCodec();
        private MelvarelMessageCodec() {
        }
        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            switch (type) {
                case (byte) 129:
                    Object value = readValue(buffer);
                    // The index picks an entry of values() by position, which works because each
                    // constant's index equals its ordinal; for example 1 gives EVENT_USER_LOGOUT,
                    // and anything outside 0 to 2 throws.
                    return value == null ? null : MelvarelEventType.values()[((Long) value).intValue()];
                case (byte) 130:
                    return MelvarelEventRequest.fromList((ArrayList<Object>) readValue(buffer));
                case (byte) 131:
                    return InitializeRequest.fromList((ArrayList<Object>) readValue(buffer));
                default:
                    return super.readValueOfType(type, buffer);
            }
        }
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // Each branch writes its tag byte first, then writes the payload recursively as a
            // plain int or list that the standard codec handles.
            if (value instanceof MelvarelEventType) {
                stream.write(129);
                writeValue(stream, value == null ? null : Integer.valueOf(((MelvarelEventType) value).index));
            } else if (value instanceof MelvarelEventRequest) {
                stream.write(130);
                writeValue(stream, ((MelvarelEventRequest) value).toList());
            } else if (value instanceof InitializeRequest) {
                stream.write(131);
                writeValue(stream, ((InitializeRequest) value).toList());
            } else {
                super.writeValue(stream, value);
            }
        }
        }
