package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pay slips and personal purchases: the supervisor confirmation of a slip, the update of a
 * document's fields (the user's branch in the profile), and the purchases of a user ("pembelian_pribadi")
 * that a save turns into an invoice ("faktur_pembelian_pribadi") with its proof of payment.
 */
class PayslipPurchaseRoutes {

    static void register(Backend backend) {
        backend.route("setAbsenSPGHasilConfirmSPV", call -> backend.update("absenspg_hasil", call.params.remove("kode"), Backend.form(call)));
        backend.route("UpdateDataGeneral", call -> backend.update(call.params.get("sCollections"), call.params.get("sID"),
                new JSONObject(call.params.get("sUpdate"))));
        backend.route("InsertPembelianPribadiMobile", call -> {
            JSONObject doc = Backend.form(call);
            JSONObject diskon = backend.find("diskon_pribadi", "_id", doc.getString("iddiskon"));
            double harga = doc.getDouble("hargaproduk");
            double qty = doc.getDouble("qty");
            double khusus = diskon == null ? harga : diskon.optDouble("hargakhusus", harga);
            double persen = diskon == null ? 0 : diskon.optDouble("diskon", 0);
            double subtotal = qty * ("DISKON KHUSUS HARGA".equals(doc.getString("jenisdiskon")) ? khusus : harga * (100 - persen) / 100);
            doc.put("kodeBARANG", doc.get("kodeproduk")).put("namaProduk", doc.get("namaproduk"))
                    .put("hargaProduk", Backend.number(harga)).put("hargakhusus", Backend.number(khusus))
                    .put("diskon", Backend.number(persen)).put("expired", diskon == null ? "" : diskon.optString("expired"))
                    .put("qtyBARANG", Backend.number(qty)).put("qtytotal", Backend.number(qty)).put("SUBTOTAL", Backend.number(subtotal))
                    .put("potongan", Backend.number(harga * qty - subtotal)).put("status", "INPUT");
            return Backend.ok(backend.insert("pembelian_pribadi", doc));
        });
        backend.route("GetPembelianPribadiMobile", call -> Backend.ok(backend.findAll("pembelian_pribadi", "userid", call.params.get("userid"))));
        backend.route("SavePembelianPribadiMobile", call -> {
            synchronized (backend) {
                JSONObject faktur = Backend.form(call);
                List<String> ids = Arrays.asList(faktur.getString("listitems").split(", "));
                List<JSONObject> items = new ArrayList<>();
                double total = 0;
                for (JSONObject item : open(backend, faktur.getString("userid"))) {
                    if (ids.contains(item.getString("_id")) && items.add(item)) total += item.getDouble("SUBTOTAL");
                }
                if (items.isEmpty()) return Backend.refused("Tidak ada item");
                faktur.put("tanggal", Backend.now("yyyy-MM-dd")).put("total", Backend.number(total))
                        .put("nospb", "SPB/" + Backend.now("yyyyMMdd") + "/" + (backend.collection("faktur_pembelian_pribadi").size() + 1));
                backend.insert("faktur_pembelian_pribadi", faktur);
                for (JSONObject item : items) item.put("status", "FAKTUR").put("idfaktur", faktur.getString("_id"));
                return Backend.ok(faktur);
            }
        });
        backend.route("GetFakturPembelianPribadiMobile", call -> Backend.ok(backend.findAll("faktur_pembelian_pribadi", "userid", call.params.get("userid"))));
        backend.route("UploadPembelianPribadiMobile", call -> {
            synchronized (backend) {
                JSONObject faktur = backend.find("faktur_pembelian_pribadi", "_id", call.params.get("_id"));
                if (faktur == null) return Backend.refused("Faktur tidak ada");
                faktur.put("fotobuktibayar", call.params.get("fotobuktibayar")).put("status", "UPLOAD");
                return Backend.ok(backend.findAll("faktur_pembelian_pribadi", "userid", call.params.get("userid")));
            }
        });
    }

    /** The user's purchases not yet on an invoice. */
    private static List<JSONObject> open(Backend backend, String userid) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : backend.findAll("pembelian_pribadi", "userid", userid)) {
            if ("INPUT".equals(item.optString("status"))) items.add(item);
        }
        return items;
    }
}
