package backend;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Push endpoints and topic subscriptions, answered in the AWS Query XML form. */
final class Sns {

    private static final String NS = "http://sns.amazonaws.com/doc/2010-03-31/";

    /** Endpoint ARN -> attributes. */
    private static final Map<String, Map<String, String>> endpoints = new HashMap<>();
    /** Subscription ARN -> endpoint ARN. */
    private static final Map<String, String> subscriptions = new HashMap<>();

    private Sns() {
    }

    static Map<String, String> endpoint(String arn) {
        return endpoints.get(arn);
    }

    static boolean subscribed(String topic, String endpoint) {
        for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
            if (subscription.getKey().startsWith(topic + ":") && subscription.getValue().equals(endpoint)) {
                return true;
            }
        }
        return false;
    }

    private static String id(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static BackendServer.Reply handle(Map<String, String> p) {
        String action = String.valueOf(p.get("Action"));
        switch (action) {
            case "CreatePlatformEndpoint": {
                String application = p.get("PlatformApplicationArn");
                String token = p.get("Token");
                if (application == null || !application.contains(":app/") || token == null || token.isEmpty()) {
                    return error("InvalidParameter", "PlatformApplicationArn and Token are required");
                }
                String arn = application.replace(":app/", ":endpoint/") + "/" + id(token);
                Map<String, String> attributes = endpoints.computeIfAbsent(arn, k -> new HashMap<>());
                attributes.put("Token", token);
                attributes.putIfAbsent("Enabled", "true");
                return ok(action, "<EndpointArn>" + arn + "</EndpointArn>");
            }
            case "SetEndpointAttributes": {
                Map<String, String> attributes = endpoints.get(p.get("EndpointArn"));
                if (attributes == null) {
                    return error("NotFound", "Endpoint does not exist");
                }
                // Each numbered key is stored as given, with no check of the attribute name or
                // value, unlike Amazon SNS, which rejects attributes it does not define.
                for (int i = 1; p.containsKey("Attributes.entry." + i + ".key"); i++) {
                    attributes.put(p.get("Attributes.entry." + i + ".key"), p.get("Attributes.entry." + i + ".value"));
                }
                return ok(action, null);
            }
            case "Subscribe": {
                String topic = p.get("TopicArn");
                String endpoint = p.get("Endpoint");
                // Only the presence of the three parameters is checked here: the topic is never
                // looked up and any Protocol is accepted, whereas Amazon SNS answers NotFound for
                // an unknown topic and rejects an unsupported protocol.
                if (topic == null || endpoint == null || p.get("Protocol") == null) {
                    return error("InvalidParameter", "TopicArn, Protocol and Endpoint are required");
                }
                if ("application".equals(p.get("Protocol")) && !endpoints.containsKey(endpoint)) {
                    return error("NotFound", "Endpoint does not exist");
                }
                String arn = topic + ":" + id(topic + "|" + endpoint);
                subscriptions.put(arn, endpoint);
                return ok(action, "<SubscriptionArn>" + arn + "</SubscriptionArn>");
            }
            default:
                return error("InvalidAction", "Unsupported action: " + action);
        }
    }

    private static BackendServer.Reply ok(String action, String result) {
        return BackendServer.xml(200, "<" + action + "Response xmlns=\"" + NS + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</" + action + "Response>");
    }

    private static BackendServer.Reply error(String code, String message) {
        return BackendServer.xml(400, "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>");
    }
}
