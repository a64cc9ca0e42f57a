/*
 * Stand-in for the Facebook Android SDK 3.x Request (Facebook's Graph servers can't be had here).
 * Requests are answered later on the main looper from an in-memory graph that a test fills with
 * putGraphObject; a path it lacks, or a closed session, answers with a FacebookRequestError. A POST
 * is recorded and answers without error.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
	private static final Map<String, String> graph = new HashMap<String, String>();
	private static final List<String> posts = new ArrayList<String>();

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	/** Puts the JSON object that the graph answers at path ("me", "me/friends", ...). */
	public static void putGraphObject(String path, String json) {
		graph.put(path, json);
	}

	public static void clearGraph() {
		graph.clear();
		posts.clear();
	}

	/** Each POST made, as "path params". */
	public static List<String> getPosts() {
		return posts;
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null
						: GraphObject.Factory.create(me.getInnerJSONObject(), GraphUser.class), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
					for (int i = 0; data != null && i < data.length(); i++) {
						users.add(GraphObject.Factory.create(data.optJSONObject(i), GraphUser.class));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * In the SDK this returns a RequestAsyncTask; here it returns nothing.
	 */
	public final void executeAsync() {
		executeBatchAsync(this);
	}

	public static void executeBatchAsync(Request... requests) {
		new RequestBatch(requests).executeAsync();
	}

	Response execute() {
		// A null session gives an error here, whereas the SDK sends such a request without an
		// access token.
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("session is not open"));
		}
		try {
			if (httpMethod == HttpMethod.POST) {
				posts.add(graphPath + " " + parameters);
				return new Response(GraphObject.Factory.create(new JSONObject().put("success", true),
						GraphObject.class), null);
			}
			String json = graph.get(graphPath);
			if (json == null) {
				return new Response(null, new FacebookRequestError("unknown path: " + graphPath));
			}
			return new Response(GraphObject.Factory.create(new JSONObject(json), GraphObject.class), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}

	void complete() {
		Response response = execute();
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
