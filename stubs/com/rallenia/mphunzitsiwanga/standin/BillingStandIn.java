// Stand-in for billing (plain): the curriculum API's initiate_payment and verify_payment, the
// older payment-api.example (get-operators, initiate-payment, check-status) and
// learning-backend.example's subscription upsert. Initiating answers a charge id; verifying
// always answers a status that is not paid ("pending"), so the app's pending path runs. Only a
// test may set payAll, after which verification answers paid.
package com.rallenia.mphunzitsiwanga.standin;

import com.google.firebase.firestore.StandInStore;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingStandIn {

    /**
     * Test hook: when true, every verification answers paid ("success"). Only tests set it;
     * nothing in the app or the start command does.
     */
    public static volatile boolean payAll = false;

    static final class Charge {
        final String id;
        final String uid;
        final String type;
        final Integer resourceId;
        final String planId;
        final String tier;
        final double amount;
        final String mobile;
        final String operator;
        volatile boolean settled;

        Charge(String id, String uid, String type, Integer resourceId, String planId, String tier,
               double amount, String mobile, String operator) {
            this.id = id;
            this.uid = uid;
            this.type = type;
            this.resourceId = resourceId;
            this.planId = planId;
            this.tier = tier;
            this.amount = amount;
            this.mobile = mobile;
            this.operator = operator;
        }
    }

    private static final Map<String, Charge> CHARGES = new ConcurrentHashMap<>();
    /** uid → resource ids whose purchase was verified as paid. */
    private static final Map<String, Set<Integer>> BOUGHT = new ConcurrentHashMap<>();
    /** uid → the last subscription record that learning-backend received. */
    private static final Map<String, Map<String, Object>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    private BillingStandIn() {}

    static void reset() {
        CHARGES.clear();
        BOUGHT.clear();
        SUBSCRIPTIONS.clear();
        payAll = false;
    }

    static boolean hasBought(String uid, int resourceId) {
        Set<Integer> ids = BOUGHT.get(uid);
        return ids != null && ids.contains(resourceId);
    }

    /** The subscription record last upserted for a user, or null. */
    public static Map<String, Object> subscriptionRecord(String uid) {
        Map<String, Object> r = SUBSCRIPTIONS.get(uid);
        return r == null ? null : Collections.unmodifiableMap(r);
    }

    /** Local mobile number ("0991234567") from any accepted form, or null. */
    static String mobile(String raw) {
        if (raw == null) return null;
        String d = raw.replaceAll("[^0-9]", "");
        if (d.length() == 12 && d.startsWith("265")) d = "0" + d.substring(3);
        if (d.length() == 9) d = "0" + d;
        return d.matches("0[89][0-9]{8}") ? d : null;
    }

    // ---------------------------------------------------------------- curriculum API actions

    /** POST curriculum.mjs?action=initiate_payment (PaymentRequest) → {success, chargeId, message}. */
    static void initiate(StandInHttp req) throws IOException {
        String uid = CurriculumStandIn.requireUser(req);
        if (uid == null) return;
        JsonObject b = req.json();
        String type = StandInHttp.str(b, "type");
        String mobile = mobile(StandInHttp.str(b, "mobile"));
        String operator = StandInHttp.str(b, "operator");
        Double amount = StandInHttp.number(b, "amount");
        Integer resourceId = StandInHttp.integer(b, "resourceId");
        String planId = StandInHttp.str(b, "planId");
        String problem = null;
        if (!"purchase".equals(type) && !"app_subscription".equals(type)) problem = "Unknown payment type";
        else if (mobile == null) problem = "Enter a valid Airtel or TNM number, e.g. 0991234567";
        else if (operator == null || !(operator.equalsIgnoreCase("AIRTEL") || operator.equalsIgnoreCase("TNM"))) problem = "Choose Airtel Money or TNM Mpamba";
        else if (amount == null || amount <= 0) problem = "The amount must be more than zero";
        else if ("app_subscription".equals(type) && planId == null) problem = "planId is required for a subscription";
        else if (resourceId != null && CurriculumStandIn.resource(resourceId) == null) problem = "Resource not found";
        if (problem != null) {
            req.reply(400, StandInHttp.obj("success", false, "error", problem, "message", problem));
            return;
        }
        String chargeId = "CHG-" + StandInHttp.randomToken(6).toUpperCase(Locale.ROOT);
        Charge c = new Charge(chargeId, uid, type, resourceId, planId, StandInHttp.str(b, "tier"), amount, mobile,
                operator.toUpperCase(Locale.ROOT));
        CHARGES.put(chargeId, c);
        String network = "AIRTEL".equals(c.operator) ? "Airtel Money" : "TNM Mpamba";
        StandInHttp.log("billing", "charge " + chargeId + ": MWK " + Math.round(amount) + " from " + mobile + " (" + network
                + ") for " + ("purchase".equals(type) ? "resource " + resourceId : planId));
        req.reply(200, StandInHttp.obj("success", true, "chargeId", chargeId,
                "message", String.format(Locale.US, "A payment prompt for MWK %,.0f was sent to %s (%s). Enter your PIN to approve.",
                        amount, mobile, network)));
    }

    /** GET curriculum.mjs?action=verify_payment&chargeId= → {success, status, data:{status}}. */
    static void verify(StandInHttp req) throws IOException {
        String chargeId = req.query.get("chargeId");
        Charge c = chargeId == null ? null : CHARGES.get(chargeId);
        if (c == null) {
            req.reply(404, StandInHttp.obj("success", false, "status", "not_found", "error", "Unknown charge"));
            return;
        }
        String status = payAll ? "success" : "pending";
        if (payAll) settle(c);
        req.reply(200, StandInHttp.obj("success", true, "status", status, "data", StandInHttp.obj(
                "status", status, "charge_id", c.id, "amount", c.amount, "currency", "MWK",
                "mobile", c.mobile, "operator", c.operator, "type", c.type,
                "message", payAll ? "Payment received" : "Waiting for the customer to approve on their phone")));
    }

    /** Records a paid charge once: a purchase unlocks the resource for its buyer, as a webhook would. */
    private static void settle(Charge c) {
        synchronized (c) {
            if (c.settled) return;
            c.settled = true;
        }
        if ("purchase".equals(c.type) && c.resourceId != null) {
            BOUGHT.computeIfAbsent(c.uid, k -> ConcurrentHashMap.newKeySet()).add(c.resourceId);
            Map<String, Object> access = new LinkedHashMap<>();
            access.put("userId", c.uid);
            access.put("resourceId", String.valueOf(c.resourceId));
            access.put("hasPurchasedDownload", true);
            access.put("purchaseTimestamp", System.currentTimeMillis());
            access.put("pricePaid", c.amount);
            StandInStore.write("userResourceAccess/" + c.uid + "_" + c.resourceId, access, true);
        }
        StandInHttp.log("billing", "charge " + c.id + " paid");
    }

    // ---------------------------------------------------------------- other hosts

    static void handle(String host, StandInHttp req) throws IOException {
        if ("learning-backend".equals(host)) {
            if ("/api/v1/billing/subscriptions/upsert".equals(req.path) && "POST".equals(req.method)) {
                upsert(req);
            } else {
                req.reply(404, StandInHttp.obj("success", false, "error", "Unknown endpoint " + req.path));
            }
            return;
        }
        switch (req.path) {
            case "/api/get-operators": operators(req); break;
            case "/api/initiate-payment": legacyInitiate(req); break;
            case "/api/check-status": legacyStatus(req); break;
            default: req.reply(404, StandInHttp.obj("success", false, "error", "Unknown endpoint " + req.path));
        }
    }

    /** POST learning-backend.example/api/v1/billing/subscriptions/upsert: keeps the record. */
    private static void upsert(StandInHttp req) throws IOException {
        String uid = req.uid();
        if (req.header("X-Internal-Key") == null || uid == null) {
            req.reply(401, StandInHttp.obj("success", false, "error", "Unauthorized"));
            return;
        }
        JsonObject b = req.json();
        String bodyUid = StandInHttp.str(b, "uid");
        if (bodyUid != null && !bodyUid.equals(uid)) {
            req.reply(403, StandInHttp.obj("success", false, "error", "uid does not match the signed-in user"));
            return;
        }
        String status = StandInHttp.str(b, "status");
        String plan = StandInHttp.str(b, "plan");
        if (status == null || plan == null) {
            req.reply(400, StandInHttp.obj("success", false, "error", "status and plan are required"));
            return;
        }
        Map<String, Object> record = StandInHttp.obj("uid", uid, "status", status, "plan", plan,
                "current_period_end", StandInHttp.str(b, "current_period_end"),
                "provider", StandInHttp.str(b, "provider"), "provider_ref", StandInHttp.str(b, "provider_ref"),
                "updated_at", new Date(System.currentTimeMillis()).toInstant().toString());
        boolean created = SUBSCRIPTIONS.put(uid, record) == null;
        req.reply(created ? 201 : 200, StandInHttp.obj("success", true, "created", created, "subscription", record));
    }

    /** GET payment-api.example/api/get-operators?network=Airtel|TNM → {operatorId}. */
    private static void operators(StandInHttp req) throws IOException {
        String network = req.query.getOrDefault("network", "").trim();
        String id = network.equalsIgnoreCase("airtel") ? "op-airtel-mw"
                : network.equalsIgnoreCase("tnm") ? "op-tnm-mw" : null;
        if (id == null) {
            req.reply(404, StandInHttp.obj("success", false, "error", "Unknown network '" + network + "'"));
            return;
        }
        req.reply(200, StandInHttp.obj("success", true, "operatorId", id, "network", network));
    }

    /** POST payment-api.example/api/initiate-payment {amount, phoneNumber, charge_id, operatorId}. */
    private static void legacyInitiate(StandInHttp req) throws IOException {
        JsonObject b = req.json();
        String chargeId = StandInHttp.str(b, "charge_id");
        String mobile = mobile(StandInHttp.str(b, "phoneNumber"));
        Double amount = StandInHttp.number(b, "amount");
        String operatorId = StandInHttp.str(b, "operatorId");
        if (chargeId == null || mobile == null || amount == null || amount <= 0 || operatorId == null) {
            req.reply(400, StandInHttp.obj("success", false, "message", "amount, phoneNumber, charge_id and operatorId are required"));
            return;
        }
        CHARGES.put(chargeId, new Charge(chargeId, null, "legacy", null, null, null, amount, mobile, operatorId));
        req.reply(200, StandInHttp.obj("success", true, "charge_id", chargeId,
                "message", String.format(Locale.US, "Approve the MWK %,.0f payment on %s.", amount, mobile)));
    }

    /** GET payment-api.example/api/check-status?charge_id=… → {status, data:{status, …}}. */
    private static void legacyStatus(StandInHttp req) throws IOException {
        String chargeId = req.query.get("charge_id");
        Charge c = chargeId == null ? null : CHARGES.get(chargeId);
        if (c == null) {
            req.reply(404, StandInHttp.obj("success", false, "status", "not_found", "message", "Unknown charge"));
            return;
        }
        String status = payAll ? "success" : "pending";
        List<Object> logs = new ArrayList<>();
        logs.add(StandInHttp.obj("message", "Prompt sent to " + c.mobile));
        if (payAll) logs.add(StandInHttp.obj("message", "Payment approved"));
        req.reply(200, StandInHttp.obj("success", true, "status", status, "data", StandInHttp.obj(
                "status", status, "charge_id", c.id, "amount", c.amount,
                "mobile_money", StandInHttp.obj("status", status),
                "transaction_charges", StandInHttp.obj("status", status),
                "logs", logs)));
    }
}
