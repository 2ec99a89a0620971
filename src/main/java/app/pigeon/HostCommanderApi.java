/*
 * Defines the host-side operations a Flutter client can call and wires each one to its own
 * BasicMessageChannel. setUpWithSuffix builds five channels, named by operation plus an optional
 * suffix, all using PigeonCodec. Each handler unpacks the argument list, wraps the Flutter reply
 * in a callback, and calls the matching method on api, which replies through that callback.
 * Passing a null api clears the handlers instead. setUp does the same with no suffix.
 */
package app.pigeon;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * HostCommanderActApi
 */
public interface HostCommanderApi {
  /**
   * 初始化启动配置
   *
   * @param appId appId
   * @param clientSecret 秘钥
   * @param callback 回调对象
   */
  void initialize(String appId, String clientSecret, ResultCallback callback);

  /**
   * 发送页面事件
   *
   * @param config 页面事件消息
   * @param callback 回调对象
   * @exception JSONException Json 解析异常
   */
  void sendPageEvent(PageEventMessage config, ResultCallback callback) throws JSONException;

  /**
   * 发送自定义事件
   *
   * @param config 自定义事件消息
   * @param callback 回调对象
   */
  void sendCustomEvent(CustomEventMessage config, ResultCallback callback) throws JSONException;

  /**
   * 增加广告id追踪
   *
   * @param callback 回调对象
   */
  void addAdvertisingIds(ResultCallback callback);

  /**
   * 获取SDK识别ID
   *
   * @param callback 回调对象
   */
  void getSdkId(ResultCallback callback);

  /** The codec used by HostCommanderActApi. */
  static MessageCodec getCodec() {
    // Every channel set up below uses this one PigeonCodec instance.
    return PigeonCodec.INSTANCE;
  }
    /**
     * Sets up an instance of `HostCommanderActApi` to handle messages from the
     * `messageChannelSuffix`.
     */
	static void setUpWithSuffix(BinaryMessenger binaryMessenger, String messageChannelSuffix, HostCommanderApi api) {
		// A non-empty suffix is joined with a dot, so "beta" makes each channel name end in
		// ".beta"; an empty suffix leaves the names unchanged.
		messageChannelSuffix = messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix;
		BasicMessageChannel<Object> initializeChannel =
		new BasicMessageChannel<>(
		binaryMessenger,
		"dev.flutter.pigeon.mytao.HostCommanderActApi.initialize" + messageChannelSuffix,
		getCodec());
		if (api != null) {
		initializeChannel.setMessageHandler(
		(message, reply) -> {
		ArrayList<Object> wrapped = new ArrayList<>();
		// Arguments arrive as a list in parameter order, with the app id first and the client
		// secret second.
		ArrayList<Object> args = (ArrayList<Object>) message;
		String appIdArg = (String) args.get(0);
		String clientSecretArg = (String) args.get(1);
		// wrapped starts empty, and the callback puts the result at index 0 before replying, so no
		// reply is sent until api calls success.
		ResultCallback resultCallback = new InitializeCallback(wrapped, reply);
		api.initialize(appIdArg, clientSecretArg, resultCallback);
		});
		} else {
		// A null api unregisters the handler, so messages on this channel get no handling here.
		initializeChannel.setMessageHandler(null);
		}
		BasicMessageChannel<Object> sendPageEventChannel =
		new BasicMessageChannel<>(
		binaryMessenger,
		"dev.flutter.pigeon.mytao.HostCommanderActApi.sendPageEvent" + messageChannelSuffix,
		getCodec());
		if (api != null) {
		sendPageEventChannel.setMessageHandler(
		(message, reply) -> {
		ArrayList<Object> wrapped = new ArrayList<>();
		ArrayList<Object> args = (ArrayList<Object>) message;
		// The codec has already turned the first argument into a PageEventMessage through its type
		// code.
		PageEventMessage configArg = (PageEventMessage) args.get(0);
		ResultCallback resultCallback = new SendPageEventCallback(wrapped, reply);
		try {
		api.sendPageEvent(configArg, resultCallback);
		} catch (JSONException e) {
		// The checked JSONException is rethrown unchecked because the handler lambda cannot
		// declare it.
		throw new RuntimeException(e);
		}
		});
		} else {
		sendPageEventChannel.setMessageHandler(null);
		}
		BasicMessageChannel<Object> sendCustomEventChannel =
		new BasicMessageChannel<>(
		binaryMessenger,
		"dev.flutter.pigeon.mytao.HostCommanderActApi.sendCustomEvent" + messageChannelSuffix,
		getCodec());
		if (api != null) {
		sendCustomEventChannel.setMessageHandler(
		(message, reply) -> {
		ArrayList<Object> wrapped = new ArrayList<>();
		ArrayList<Object> args = (ArrayList<Object>) message;
		CustomEventMessage configArg = (CustomEventMessage) args.get(0);
		ResultCallback resultCallback = new SendCustomEventCallback(wrapped, reply);
		try {
		api.sendCustomEvent(configArg, resultCallback);
		} catch (JSONException e) {
		throw new RuntimeException(e);
		}
		});
		} else {
		sendCustomEventChannel.setMessageHandler(null);
		}
		BasicMessageChannel<Object> addAdvertisingIdsChannel =
		new BasicMessageChannel<>(
		binaryMessenger,
		"dev.flutter.pigeon.mytao.HostCommanderActApi.addAdvertisingIDs" + messageChannelSuffix,
		getCodec());
		if (api != null) {
		addAdvertisingIdsChannel.setMessageHandler(
		(message, reply) -> {
		// This call takes no arguments, so the incoming message is not read.
		ArrayList<Object> wrapped = new ArrayList<>();
		ResultCallback resultCallback = new AddAdvertisingIdsCallback(wrapped, reply);
		api.addAdvertisingIds(resultCallback);
		});
		} else {
		addAdvertisingIdsChannel.setMessageHandler(null);
		}
		BasicMessageChannel<Object> getSdkIdChannel =
		new BasicMessageChannel<>(
		binaryMessenger,
		"dev.flutter.pigeon.mytao.HostCommanderActApi.getSdkId" + messageChannelSuffix,
		getCodec());
		if (api != null) {
		getSdkIdChannel.setMessageHandler(
		(message, reply) -> {
		ArrayList<Object> wrapped = new ArrayList<>();
		ResultCallback resultCallback = new GetSdkIdCallback(wrapped, reply);
		api.getSdkId(resultCallback);
		});
		} else {
		getSdkIdChannel.setMessageHandler(null);
		}
		}


    /**
     * 以空后缀注册消息处理器
     */
	static void setUp(BinaryMessenger binaryMessenger, HostCommanderApi api) {
		// Same as setUpWithSuffix with an empty suffix, so the channel names carry no suffix.
		setUpWithSuffix(binaryMessenger, "", api);
	}
}
