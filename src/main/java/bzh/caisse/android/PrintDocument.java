/*
 * Parses a JSON print request into an immutable list of text blocks and builds a fixed test
 * ticket. `parse` checks the size, version and kind. For every kind except "test" it rebuilds the
 * expected id from shopId, the training flag, source seq, source hash and copy number, and rejects
 * the body unless that matches the given id. Each block is checked for length and style, then its
 * texts go through `Policy.printable` before storage.
 */
package bzh.caisse.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrintDocument {
    public final String id;
    public final String kind;
    public final List<Block> blocks;
    /**
     * `List.copyOf` makes `blocks` unmodifiable, so later changes to the caller's list cannot
     * reach this document.
     */
    private PrintDocument(String id, String kind, List<Block> blocks) { this.id = id; this.kind = kind; this.blocks = List.copyOf(blocks); }
    /**
     * `right` is null when the JSON item has no "right" key; `centered` is true only for align
     * "center".
     */
    public record Block(String text, String right, String style, boolean centered) {}
    public static PrintDocument parse(String body) throws JSONException {
        // The size limit applies to the raw string before any parsing; a null body also ends here
        // as a `JSONException` rather than a `NullPointerException`.
        if (body == null || body.length() > 250_000) throw new JSONException("Document trop volumineux");
        JSONObject json = new JSONObject(body);
        // `optInt` yields 0 for a missing version, so a body without one is rejected.
        if (json.optInt("version") != 1) throw new JSONException("Version du ticket non prise en charge");
        String id = json.getString("id"), kind = json.getString("kind");
        if (id.trim().isEmpty() || id.length() > 350 || !Set.of("sale", "refund", "z", "test").contains(kind)) throw new JSONException("Référence du ticket invalide");
        if (!"test".equals(kind)) {
            JSONObject source = json.getJSONObject("source");
            // The hash must be exactly 64 lowercase hex characters, and seq must be at least 1.
            if (source.getLong("seq") < 1 || !source.getString("hash").matches("[a-f0-9]{64}")) throw new JSONException("Ticket non scellé");
            int copy = json.getInt("copyNumber");
            if (copy < 0) throw new JSONException("Copie invalide");
            // Example: shopId "s1", training false, seq 42, hash h and copy 0 give
            // "s1:live:42:h:0".
            String expected = json.getString("shopId") + ":" + (json.getBoolean("training") ? "training" : "live") + ":" + source.getLong("seq") + ":" + source.getString("hash") + ":" + copy;
            if (!expected.equals(id)) throw new JSONException("Identité du ticket incohérente");
        }
        JSONArray array = json.getJSONArray("blocks");
        if (array.length() < 1 || array.length() > 600) throw new JSONException("Longueur du ticket invalide");
        List<Block> blocks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // The style defaults to "normal" when absent.
            String text = item.getString("text"), right = item.has("right") ? item.getString("right") : null, style = item.optString("style", "normal");
            if (text.length() > 500 || (right != null && right.length() > 500) || !Set.of("normal", "title", "small", "rule").contains(style)) throw new JSONException("Ligne du ticket invalide");
            // Lengths are checked on the raw text, before `printable` runs; a missing or other
            // align value gives left alignment.
            blocks.add(new Block(Policy.printable(text), right == null ? null : Policy.printable(right), style, "center".equals(item.optString("align"))));
        }
        return new PrintDocument(id, kind, blocks);
    }
    public static PrintDocument test() {
        // The random UUID gives each test ticket a distinct id; this ticket is built directly and
        // never passes through `parse` checks.
        return new PrintDocument("test:" + UUID.randomUUID(), "test", List.of(new Block("pos.example", null, "title", true), new Block("TEST D’IMPRESSION", null, "title", true), new Block("SANS VALEUR FISCALE", null, "normal", true), new Block("", null, "rule", false), new Block("Crème brûlée · Épicerie", "12,50 €", "normal", false), new Block("TVA 5,5 % · Quantité 2", null, "small", false), new Block("É À Ç Œ œ €", null, "normal", true), new Block("Vérifiez le texte, les bords et la coupe.", null, "normal", true)));
    }
}
