/*
 * Sends the taxi app's commands to the server as XML requests over a TCP client and turns the
 * replies into events for registered listeners. Each public command builds a Request stamped with
 * the device id and the current session id, adds its own element, and goes through
 * dispatchRequest. dispatchRequest queues a request only once a session exists, unless the request
 * is forced. onResponse parses the server's reply, stores the returned session id and posts the
 * result to a Handler, which calls the listeners on the thread that created this client. A new
 * connection triggers a forced sessionInit, and processIncoming polls with update and drops the
 * connection when replies stop.
 */
package com.braladex.taxiclient.network;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.braladex.net.client.TcpClient;
import com.braladex.util.AppLog;
import com.braladex.xml.XmlReader;
import com.braladex.xml.XmlWriter;
import com.braladex.taxiclient.location.GeoPoint;
import com.braladex.taxiclient.model.RoutePoint;
import com.braladex.taxiclient.model.City;
import com.braladex.taxiclient.model.Estimate;
import com.braladex.taxiclient.model.Order;
import com.braladex.taxiclient.model.TaxiApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

public class ServerClient extends TcpClient {
    /**
     * Time of the last update poll sent by processIncoming. It starts at 0, so the first check
     * made with a session polls at once.
     */
    private long lastPollTime = 0;
    /**
     * Time of the last reply, or of the last connect. While it is 0 the silence watchdog in
     * processIncoming stays off.
     */
    private long lastResponseTime = 0;
    /**
     * Set in onStart. For 10 seconds after it, requests made without a session are dropped without
     * reporting an error to listeners.
     */
    private long resumeTime = 0;
    /**
     * Listeners that receive parsed replies and failures. onStop clears this list, so listeners
     * have to register again after a restart.
     */
    private Vector<ResponseListener> listeners = new Vector<ResponseListener>();

	/**
	 * Overwritten by every parsed reply and reset to 0 on disconnect. While it is 0,
	 * dispatchRequest refuses every unforced request.
	 */
	public int sessionId = 0;

	public void addListener(ResponseListener listener) {
		// Adding the same listener twice is ignored, so one reply never reaches it twice.
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void requestCode(String phone, String cityId) {
		try {
			Request request = createRequest("smsForRegisterDevice");
			request.startTag("smsForRegisterDevice");
			request.attribute("phone", phone);
			request.attribute("cityId", cityId);
			sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void confirmCode(String phone, String smsCode) {
		try {
			Request request = createRequest("registerDevice");
			request.startTag("registerDevice");
			request.attribute("phone", phone);
			request.attribute("smsCode", smsCode);
			sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void sendSessionInit() {
		try {
			Request request = createRequest("sessionInit");
			request.startTag("version");
			// The app's own version name and code are read from the package manager and sent with
			// the session init.
			PackageInfo packageInfo = TaxiApp.getContext().getPackageManager().getPackageInfo(TaxiApp.getContext().getPackageName(), 0);
			request.attribute("versionName", packageInfo.versionName);
			request.attribute("versionCode", packageInfo.versionCode);
			// Forced, because it goes out right after connecting, while sessionId is still 0 and
			// an ordinary request would be refused.
			dispatchRequest(request, null, true);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void loadHistory() {
		sendSimpleCommand("getHistory");
	}

	public void findAddressesByDefault(GeoPoint streetPoint, City city) {
		// Type 2 search sends empty text and an empty cityId. The city goes out as fromCity, last
		// addresses are off, and at most one result is asked for.
		sendAddressRequest(2, streetPoint, "", null, city, false, 1);
	}

	public void findAddresses(GeoPoint streetPoint, String text, City city, boolean useInAddress, int searchMaxAddresses) {
		// Type 1 search puts the city in cityId and sends no fromCity.
		sendAddressRequest(1, streetPoint, text, city, null, useInAddress, searchMaxAddresses);
	}

    public void sendAddressRequest(int searchType, GeoPoint streetPoint, String partOfAddress, City city, City fromCity, boolean useInAddress, int searchMaxAddresses) {
        try {
			Request request = createRequest("getBestAddresses");

            request.startTag("address");
            // A null point, text or city becomes an empty attribute, so these attributes are
            // always present; only fromCity is omitted when null.
            request.attribute("coords", streetPoint==null?"":streetPoint.toCoordinates());
            request.attribute("partOfAddress", partOfAddress==null?"":partOfAddress);
            request.attribute("cityId", city==null?"":city.id);
            request.attribute("useLastAddresses", useInAddress?"true":"false");
            request.attribute("maxResults", searchMaxAddresses);
			request.attribute("searchType", searchType);
			if (fromCity != null) {
				request.attribute("fromCity", fromCity.id);
			}

			sendRequest(request);
        } catch (Exception e) {
            logError(e);
        }
    }

	public void findCities(GeoPoint streetPoint, String text, String fromCity) {
        try {
			Request request = createRequest("getBestCities");

            request.startTag("city");
            request.attribute("coords", streetPoint==null?"":streetPoint.toCoordinates());
            request.attribute("partOfCityName", text==null?"":text);
			// fromCity is left out when it is null or empty.
			if (!TextUtils.isEmpty(fromCity)) {
				request.attribute("fromCity", fromCity);
			}
			
			sendRequest(request);
        } catch (Exception e) {
            logError(e);
        }
    }


	public void loadProfile() {
		sendSimpleCommand("getProfile");
	}

	public void requestUpdate() {
		sendSimpleCommand("update");
	}

	public void calculatePrice(Estimate estimate) {
		try {
			Request request = createRequest("getPrice");
			request.startTag("order");
			request.attribute("reqAutoTime", estimate.getTimeWithOffset());
			writeOrderDetails(estimate, request);
			// The estimate rides along as the payload and is handed to CommandResponse.parse
			// together with the reply.
			sendRequestWithPayload(request, estimate);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Route order is fixed: fromAddress first, then each entry of toAddresses in list order.
	 */
	private void writeOrderDetails(Estimate estimate, XmlWriter request) throws IOException {
		request.startTag("additionalServices");
		// Writes one additionalService element per map entry, in the map's iteration order, with
		// the service id and its count.
		for (Map.Entry<Integer, Integer> entry : estimate.serviceAmounts.entrySet()) {
			request.startTag("additionalService");
			request.attribute("id", entry.getKey().intValue());
			request.attribute("count", entry.getValue().intValue());
			request.endTag();
		}
		request.endTag();
		request.startTag("route");
		ArrayList<RoutePoint> fullRoute = new ArrayList<RoutePoint>();
		fullRoute.add(estimate.fromAddress);
		fullRoute.addAll(estimate.toAddresses);
		for (RoutePoint p : fullRoute) {
			request.startTag("location");
			request.attribute("cityId", p.city == null ? "" : p.city.id);
			request.attribute("streetName", p.streetName);
			request.attribute("house", p.house);
			request.attribute("houseLetter", p.houseLetter);
			request.attribute("entrance", p.entrance);
			request.attribute("objectName", p.objectName);
			// position is written only when set; the other location attributes are written as
			// given.
			if (p.position != null) {
				request.attribute("position", p.position);
			}
			request.endTag();
		}
		request.endTag();
	}

	public void sendOrder(Estimate estimate) {
		try {
			Request request = createRequest("sendOrder");
			request.startTag("order");
			request.attribute("reqAutoTime", estimate.getTimeWithOffset());
			request.attribute("comment", estimate.comment);
            // With mapFollow on, the selected tariffs go out as taxiFilter with no price.
            // Otherwise they go out as tariffId, together with the single price converted by
            // TaxiApp.fromInternalPrice.
            if (TaxiApp.getSettings().mapFollow) {
                request.attribute("taxiFilter", estimate.selectedTariffs);
			} else {
				request.attribute("tariffId", estimate.selectedTariffs);
				request.attribute("price", TaxiApp.fromInternalPrice(estimate.getSinglePrice()));
			}
            // Services and route are written after the order's own attributes, inside the same
            // order element.
            writeOrderDetails(estimate, request);
            sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void cancelOrder(Order order) {
		try {
			Request request = createRequest("cancelOrder");
            request.startTag("order");
            request.attribute("orderId", order.orderId);
            sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}
	
	public void beginCallToDisp() {
		sendSimpleCommand("beginCallToDisp");
	}

	public void callDriver(Order order) {
		try {
            Request request = createRequest("callToDriver");
            request.startTag("order");
            request.attribute("orderId", order.orderId);
            sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void sendMessage(int ticketId, String text) {
		try {
			Request request = createRequest("supportMessage");
			request.startTag("message");
			request.attribute("ticketId", ticketId);
			request.attribute("message", text);
			sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void markRead(int ticketId, int messageId) {
		try {
			Request request = createRequest("supportMessageRead");
			request.startTag("message");
			request.attribute("ticketId", ticketId);
			request.attribute("messageId", messageId);
			sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void sendNewTicket(String initialMessage) {
		try {
			Request request = createRequest("supportTicket");
			request.startTag("ticket");
			request.attribute("message", initialMessage);
			sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void confirmCarOnSite(int orderId) {
		try {
			Request request = createRequest("carOnSiteMessageRead");
			request.startTag("order");
			request.attribute("orderId", orderId);
			sendRequest(request);
		} catch (Exception e) {
			logError(e);
		}
	}

	public void loadAdditionalServices() {
		sendSimpleCommand("getAdditionalServices");
	}
	
	/**
	 * Used for commands that need no body: the request is only the root element with the device,
	 * session and command attributes.
	 */
	private void sendSimpleCommand(String command) {
        try {
			sendRequest(createRequest(command));
		} catch (Exception e) {
			logError(e);
		}
    }

    private void sendRequest(Request request) throws IOException {
		dispatchRequest(request, null, false);
	}

	private void sendRequestWithPayload(Request request, Object payload) throws IOException {
		dispatchRequest(request, payload, false);
	}

	private void dispatchRequest(Request request, Object payload, boolean force) throws IOException {
		// Closes the open elements so that getXml returns the whole document. The net request's
		// key is that XML, and its payload pairs the command name with the caller's object.
		request.endDocument();
		com.braladex.net.client.Request r = new com.braladex.net.client.Request();
		r.key = request.getXml();
		// The command name is kept here because onRequestDropped and onResponse get only this net
		// request back.
		r.payload = new NameValue(request.getCommand(), payload);

		// without a session only forced requests are queued
		if (sessionId!=0 || force) {
			enqueue(r, force);
		} else {
			// Within 10 seconds of onStart the refusal stays silent. After that,
			// notifyNoConnection reports it; for example, a getProfile call made 12 s after start
			// with no session yields a no-connection failure.
			if (System.currentTimeMillis() - resumeTime > 10000)
				notifyNoConnection(request.getCommand());
		}
	}

    @Override
    public void onConnectionChanged(boolean connected) {
        super.onConnectionChanged(connected);
        if (connected) {
            // A new connection starts a session at once. lastResponseTime is reset so the watchdog
            // counts from the connect and not from an earlier reply.
            sendSessionInit();
            lastResponseTime = System.currentTimeMillis();
        } else {
            // Dropping the session makes later commands fail fast in dispatchRequest until a
            // sessionInit reply sets the id again.
            sessionId = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        resumeTime = System.currentTimeMillis();
    }

    @Override
    public void onStop() {
        super.onStop();
        listeners.clear();
    }


    @Override
	protected void onResponse(com.braladex.net.client.Request request, String response) {
        try {
            lastResponseTime = System.currentTimeMillis();

            // A parse error, a root other than response, or a failure in CommandResponse.parse all
            // land in the catch below, which shows a toast and disconnects.
            Element root = XmlReader.parseRoot(response);
            if (!"response".equalsIgnoreCase(root.getNodeName()))
                throw new Exception("Не найден элемент response");

            // The payload given at dispatch, such as the estimate from calculatePrice, is passed
            // to the parser.
            CommandResponse parsedResponse = CommandResponse.parse(root, ((NameValue)request.payload).value);
            // Every reply overwrites the session id, including the first reply after sessionInit.
            sessionId = parsedResponse.sessionId;

            // an error is reported and then passed on as a response too
            switch (parsedResponse.getStatus()) {
                case "Invalid Session":
                    // Invalid Session closes the link and delivers nothing to listeners.
                    disconnectConnection();
                    return;
                case "Error":
                    handler.sendMessage(handler.obtainMessage(2, new ErrorInfo(parsedResponse.getCommand(), parsedResponse.getErrorText())));
                    break;
                case "OK":
                    break;
                default:
                    // Any other status is dropped without notice.
                    return;
            }
            handler.sendMessage(handler.obtainMessage(1, parsedResponse));
        } catch (Exception e) {
            AppLog.log(e.getMessage());
            handler.sendMessage(handler.obtainMessage(3, "Не удалось обработать ответ сервера"));
            disconnectConnection();
        }
    }

	@Override
	protected void processIncoming() {
        // Polls every 5 s while the order session asks for fast polling, and every 30 s otherwise.
        int updateInterval = TaxiApp.orderSession.isFastPolling() ? 5 * 1000 : 30 * 1000;
		// No reply for the interval plus 30 s drops the connection: after 35 s with fast polling
		// and after 60 s otherwise. The poll below also needs a session.
		if (lastResponseTime != 0 && System.currentTimeMillis() - lastResponseTime > updateInterval + 30 * 1000) {
			disconnectConnection();
        } else if (System.currentTimeMillis() - lastPollTime > updateInterval && sessionId != 0) {
            lastPollTime = System.currentTimeMillis();
			// The poll is sent through TaxiApp.server as an update command.
			TaxiApp.server.requestUpdate();
		}
	}

	@Override
	protected void onRequestDropped(com.braladex.net.client.Request request) {
		// A request that the TCP client gave up on is reported by the command name stored in its
		// payload.
		notifyNoConnection(((NameValue)request.payload).name);
	}

	/**
	 * Only the message is logged. Every caller swallows the exception, so listeners hear nothing
	 * of a request that failed to build.
	 */
	private void logError(Exception e) {
        AppLog.log(e.getMessage());
    }

	private void notifyNoConnection(String command) {
		try {
			// Failures of sessionInit and update are not reported; every other command gets a
			// failure with the no-connection text.
			switch (command) {
				case "sessionInit":
				case "update":
					break;
				default:
					handler.sendMessage(handler.obtainMessage(2, new ErrorInfo(command, "Отсутствует соединение с сервером")));
			}
		} catch (Exception e) {
			AppLog.log(e.getMessage());
		}
	}

	/**
	 * Message codes: 1 delivers a CommandResponse, 2 an ErrorInfo failure and 3 a toast text. The
	 * no-argument Handler binds to the looper of the thread that builds this client, so listeners
	 * and toasts run on that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case 1:
						// Delivery walks a copy, so a listener may change the list during it.
						for (ResponseListener listener : new Vector<ResponseListener>(listeners)) {
							listener.onResponse((CommandResponse)msg.obj);
						}
						break;
					case 2:
						for (ResponseListener listener : new Vector<ResponseListener>(listeners)) {
							listener.onFailure((ErrorInfo)msg.obj);
						}
						break;
					case 3:
						TaxiApp.showToast((String) msg.obj);
						break;
				}
			} catch (Exception e) {
				// A listener that throws stops delivery of that message to the listeners after it;
				// the exception is only logged.
				AppLog.logException(e);
			}
		}
	};

	private Request createRequest(String command) throws IOException {
		// The session id is read when the request is built, so a request made before sessionInit's
		// reply carries 0.
		return new Request(command, TaxiApp.config.getUid(), sessionId);
	}

}
