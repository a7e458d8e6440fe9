package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendance server's calls beside the generic MenaraAPI forms (check-ins are stored in
 * "absensto", problem reports in "absens_manual"): getAbsenSTO lists an SPG's attendance days,
 * folded from their check-ins, in the order posted, into "absensto_fixed" (first "in", last
 * "out"); setAbsenSTOkonfirmspgYN records the SPG's confirmation of a day.
 */
final class AbsenRoutes {

    static void register(Backend backend) {
        backend.route("getAbsenSTO", call -> {
            String kodespg = call.params.get("kodespg");
            JSONObject user = null;
            for (JSONObject u : backend.collection("users")) {
                if (u.getJSONObject("profile").optString("niplama").equals(kodespg)) user = u;
            }
            List<JSONObject> days = new ArrayList<>();
            synchronized (backend) {
                for (JSONObject absen : backend.findAll("absensto", "createdBy", user.getString("nik"))) {
                    String tanggal = absen.optString("tanggal");
                    String id = kodespg + "-" + tanggal;
                    JSONObject day = backend.find("absensto_fixed", "_id", id);
                    if (day == null) day = backend.insert("absensto_fixed", new JSONObject().put("_id", id).put("kodespg", kodespg)
                            .put("dayabsen2", tanggal).put("konfirmspgYN", "0"));
                    if (!days.contains(day)) days.add(day.put("waktumasuk", "").put("waktupulang", ""));
                    String status = absen.optString("status");
                    if (status.equals("in") && day.getString("waktumasuk").isEmpty()) day.put("waktumasuk", absen.optString("jam"));
                    if (status.equals("out")) day.put("waktupulang", absen.optString("jam"));
                    day.put("status", status);
                }
            }
            return Backend.ok(days);
        });
        backend.route("setAbsenSTOkonfirmspgYN", call -> backend.update("absensto_fixed", call.params.get("_id"),
                new JSONObject().put("konfirmspgYN", call.params.get("konfirmspgYN"))));
    }
}
