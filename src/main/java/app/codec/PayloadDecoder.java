package app.codec;

import java.util.List;

/**
 * A function that converts a raw payload to a {@link DecodedPayload}.
 */
public interface PayloadDecoder
{

  /**
   * Convert a {@code byte} array to a decoded payload.
   *
   * @param context the decoding context
   * @param list the items to load
   * @param bytes the raw bytes
   * @return the decoded payload
   */
  public DecodedPayload decode(app.decode.DecodeContext context, List list, byte[] bytes);
}
