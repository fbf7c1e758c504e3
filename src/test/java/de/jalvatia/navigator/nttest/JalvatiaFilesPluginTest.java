/*
 * Drives the JalvatiaFiles plugin through Capacitor's message bridge under Robolectric, with no
 * real web page. A call goes out through post, which builds the bridge message and hands it to the
 * WebView's "androidBridge" interface. Its result comes back through answer, which idles the main
 * looper until the last evaluated script is a fromNative call with the same callbackId. Save
 * methods only answer after their document picker does, so those tests post first, wait for the
 * picker intent, reply to it with a content URI whose output stream is in memory, and only then
 * read the answer and the written bytes.
 */
package de.jalvatia.navigator.nttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Plays the web page's side of Capacitor's bridge: posts calls to "androidBridge", reads fromNative answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JalvatiaFilesPluginTest {
  /**
   * Set fresh before each test by start, which launches the activity the same way MainActivityTest
   * does.
   */
  private MainActivity activity;
  private WebView webView;
  /**
   * Starts at 0 because JUnit makes a new instance for each test, so the first call in every test
   * gets id "1".
   */
  private int callbackId;

  @Before
  public void start() {
    activity = MainActivityTest.launch();
    webView = activity.getBridge().getWebView();
  }

  private String post(String method, JSONObject options) throws Exception {
    // Pre-increment gives each message its own id, which answer then uses to tell its reply apart
    // from earlier ones.
    String id = String.valueOf(++callbackId);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", "JalvatiaFiles").put("methodName", method).put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  private JSONObject answer(String id) throws Exception {
    // Bounded to 1000 rounds of 10 ms, so a call that never answers fails with an AssertionError
    // instead of hanging the test.
    for (int i = 0; i < 1000; i++) {
      // Idling runs whatever is queued on the main thread, which is where the bridge evaluates its
      // reply script.
      shadowOf(Looper.getMainLooper()).idle();
      // Only the newest evaluated script is read, so the expected reply must still be the latest
      // one at the moment of polling.
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
        // Index 28 is the length of "window.Capacitor.fromNative(", and dropping the last
        // character removes the closing ")", leaving the JSON argument.
        JSONObject result = new JSONObject(js.substring(28, js.length() - 1));
        // A reply with another id is ignored and polling goes on.
        if (result.getString("callbackId").equals(id)) return result;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to call " + id);
  }

  private JSONObject call(String method, JSONObject options) throws Exception {
    return answer(post(method, options));
  }

  private static void assertRejected(String message, JSONObject answer) throws Exception {
    // The whole answer is the failure message, so a wrong success flag shows the plugin's error.
    assertEquals(answer.toString(), false, answer.getBoolean("success"));
    assertEquals(message, answer.getJSONObject("error").getString("message"));
  }

  private Intent picker() throws Exception {
    for (int i = 0; i < 1000; i++) {
      // The plugin may start its picker after post returns, so this polls with the same bound as
      // answer.
      IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started != null) return started.intent;
      Thread.sleep(10);
    }
    throw new AssertionError("no picker");
  }

  /** Answers the open picker with a content URI and returns what the plugin wrote there. */
  private byte[] pick(Intent picker, String id, String answerJson) throws Exception {
    Uri uri = Uri.parse("content://documents/" + id);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The shadow resolver hands this stream to the plugin when it opens the URI for writing, so
    // the saved bytes stay in memory.
    shadowOf(activity.getContentResolver()).registerOutputStream(uri, file);
    // RESULT_OK with the URI as data stands in for the user choosing a place to save.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    JSONObject answer = answer(id);
    assertEquals(answer.toString(), answerJson, answer.getJSONObject("data").toString());
    return file.toByteArray();
  }

  private static JSONObject options(String... pairs) throws Exception {
    JSONObject options = new JSONObject();
    // Arguments are read two at a time as key and value, so options("text", "a", "name", "b")
    // gives {"text":"a","name":"b"}; options() gives an empty object.
    for (int i = 0; i < pairs.length; i += 2) options.put(pairs[i], pairs[i + 1]);
    return options;
  }

  @Test
  public void copyTextPutsTextOnClipboard() throws Exception {
    // The text mixes a German dash and polytonic Greek so that any loss of non-ASCII characters
    // shows up.
    assertEquals(true, call("copyText", options("text", "Im Anfang war das Wort – Ἐν ἀρχῇ")).getBoolean("success"));
    ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
    assertEquals("Klartext NT – Vers", clip.getDescription().getLabel());
    assertEquals("Im Anfang war das Wort – Ἐν ἀρχῇ", clip.getItemAt(0).getText());
  }

  @Test
  public void copyTextRejectsMissingOrOversizedText() throws Exception {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The clipboard is seeded first so that the last line can show the rejected calls left it
    // untouched.
    clipboard.setPrimaryClip(ClipData.newPlainText("alt", "alt"));
    assertRejected("Ungültiger Text für die Zwischenablage.", call("copyText", options()));
    // A text of 200001 characters is rejected just like a missing one.
    assertRejected("Ungültiger Text für die Zwischenablage.", call("copyText", options("text", "x".repeat(200001))));
    assertEquals("alt", clipboard.getPrimaryClip().getItemAt(0).getText());
  }

  @Test
  public void openCntrViewsCollationLink() throws Exception {
    String url = "https://greekcntr.org/collation/index.html?&v=40001001";
    assertEquals(true, call("openCntr", options("url", url)).getBoolean("success"));
    Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
  }

  @Test
  public void openCntrRejectsOtherLinksAndMissingBrowser() throws Exception {
    // A link to another host is rejected, and the next line checks that no activity was started
    // for it.
    assertRejected("Ungültiger CNTR-Link.", call("openCntr", options("url", "https://example.org/collation/index.html?&v=40001001")));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
    // resolves the intent, which stands in for a device without a browser.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertRejected("Kein Browser verfügbar.", call("openCntr", options("url", "https://greekcntr.org/collation/index.html?&v=40001001")));
  }

  @Test
  public void saveJsonWritesUtf8TextToPickedDocument() throws Exception {
    String text = "{\"notiz\":\"Grüße – ἀγάπη\"}";
    // post rather than call, because the plugin answers only after the picker does.
    String id = post("saveJson", options("text", text, "name", "notes_2.json"));
    Intent picker = picker();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals(true, picker.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("application/json", picker.getType());
    assertEquals("notes_2.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    // The saved bytes decoded as UTF-8 must equal the text exactly.
    assertEquals(text, new String(pick(picker, id, "{\"cancelled\":false}"), StandardCharsets.UTF_8));
  }

  @Test
  public void saveJsonRejectsBadInputBusyPickerAndNonContentUri() throws Exception {
    assertRejected("Ungültige Sicherungsdatei.", call("saveJson", options("text", "{}", "name", "notes.txt")));
    assertRejected("Ungültige Sicherungsdatei.", call("saveJson", options("name", "notes.json")));
    // Neither bad request may open a picker.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    String id = post("saveJson", options("text", "{}", "name", "notes.json"));
    Intent picker = picker();
    // A second save while the first picker is still open is answered at once with an error, so the
    // plugin tracks its open picker.
    assertRejected("Eine Sicherung ist bereits geöffnet.", call("saveJson", options("text", "{}", "name", "notes.json")));
    // A cancelled picker answers the first call with cancelled true and lets the next save start.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals("{\"cancelled\":true}", answer(id).getJSONObject("data").toString());

    id = post("saveJson", options("text", "{}", "name", "notes.json"));
    // A file: URI from the picker is rejected rather than written.
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/notes.json")));
    assertRejected("Ungültiger Speicherort.", answer(id));
  }

  /**
   * Builds count entries numbered "Joh 1,1", "Joh 1,2" and so on, all with the same quote; only
   * the first carries the note, e.g. entries(2, "x") notes only "Joh 1,1".
   */
  private static String entries(int count, String note) throws Exception {
    JSONArray entries = new JSONArray();
    for (int i = 0; i < count; i++) {
      entries.put(new JSONObject().put("reference", "Joh 1," + (i + 1)).put("scope", "Vers").put("color", "gelb")
          .put("quote", "Im Anfang war das Wort, und das Wort war bei Gott.").put("note", i == 0 ? note : ""));
    }
    return entries.toString();
  }

  /** Exports the entries as the page does and returns the PDF's page count; every page is A4. */
  private int savePdfPages(String entriesJson) throws Exception {
    String id = post("savePdf", options("entriesJson", entriesJson, "name", "notizen.pdf"));
    Intent picker = picker();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("application/pdf", picker.getType());
    assertEquals("notizen.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    try (PDDocument pdf = Loader.loadPDF(pick(picker, id, "{\"cancelled\":false}"))) {
      for (int i = 0; i < pdf.getNumberOfPages(); i++) {
        // 595 by 842 points is A4, checked with a delta of 0 so the size must match exactly.
        assertEquals(595, pdf.getPage(i).getMediaBox().getWidth(), 0);
        assertEquals(842, pdf.getPage(i).getMediaBox().getHeight(), 0);
      }
      return pdf.getNumberOfPages();
    }
  }

  @Test
  public void savePdfWritesNotesToPickedDocument() throws Exception {
    assertEquals(1, savePdfPages(entries(2, "Logos: das Wort.")));
  }

  @Test
  public void savePdfBreaksPagesAndKeepsEmptyListOnOnePage() throws Exception {
    // An empty list still yields one page, 21 entries spill onto three, and a single note of 900
    // times "Wort " (4500 characters) needs two.
    assertEquals(1, savePdfPages("[]"));
    assertEquals(3, savePdfPages(entries(21, "")));
    assertEquals(2, savePdfPages(entries(1, "Wort ".repeat(900))));
  }

  @Test
  public void savePdfRejectsBadInputAndOversizedField() throws Exception {
    assertRejected("Ungültiger PDF-Export.", call("savePdf", options("entriesJson", "[]", "name", "notizen.txt")));
    assertRejected("Ungültige Notizdaten.", call("savePdf", options("entriesJson", "[{", "name", "notizen.pdf")));
    // new int[5001] serializes to an array of 5001 zeros; this many items is rejected before any
    // picker opens.
    assertRejected("Ungültige Notizdaten.", call("savePdf", options("entriesJson", new JSONArray(new int[5001]).toString(), "name", "notizen.pdf")));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // A 5001-character note passes the first checks and opens the picker, but the export then
    // fails while writing.
    String id = post("savePdf", options("entriesJson", entries(1, "x".repeat(5001)), "name", "notizen.pdf"));
    Uri uri = Uri.parse("content://documents/x");
    // A stream is registered so the URI can be opened and the failure comes from the oversized
    // note.
    shadowOf(activity.getContentResolver()).registerOutputStream(uri, new ByteArrayOutputStream());
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(uri));
    assertRejected("PDF konnte nicht gespeichert werden.", answer(id));
  }

  @Test
  public void savePdfCancelledPickerLetsNextExportStart() throws Exception {
    String id = post("savePdf", options("entriesJson", "[]", "name", "notizen.pdf"));
    shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
    assertEquals("{\"cancelled\":true}", answer(id).getJSONObject("data").toString());
    // The cancelled export must not block this one, which runs the whole save path again.
    assertEquals(1, savePdfPages("[]"));
  }
}
