/*
 * Gives the web layer native clipboard, browser and file-export calls through a Capacitor plugin.
 * The two save methods check their input, set a shared exporting flag and open the system
 * create-document picker. The matching activity callback clears that flag, then writes either the
 * raw text or a PDF built by NotesPdf to the chosen content URI. The callbacks read their payload
 * back from the saved call, so the flag is the only state shared between requests. Each request
 * resolves with a cancelled flag or rejects with a German message.
 */
package de.jalvatia.navigator.nttest;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "JalvatiaFiles")
public class JalvatiaFilesPlugin extends Plugin {
  /**
   * Set just before a picker is launched, and cleared when the launch fails or first thing in
   * either callback; while it is true, any new saveJson or savePdf is rejected, so only one picker
   * is open at a time.
   */
  private boolean exporting = false;

  @PluginMethod
  public void copyText(PluginCall call) {
    final String text = call.getString("text");
    if (text == null || text.length() > 200000) {
      call.reject("Ungültiger Text für die Zwischenablage.");
      return;
    }
    // The clipboard is used on the UI thread, and the call is settled inside that runnable, so the
    // JS promise waits for the copy attempt.
    getActivity().runOnUiThread(() -> {
      try {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
          call.reject("Zwischenablage nicht verfügbar.");
          return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Klartext NT – Vers", text));
        call.resolve();
      } catch (Exception e) {
        call.reject("Text konnte nicht kopiert werden.");
      }
    });
  }

  @PluginMethod
  public void openCntr(PluginCall call) {
    String url = call.getString("url");
    // The whole string must match: an https link to that collation page whose v is exactly eight
    // digits, e.g. ...?&v=40001001 passes, while nine digits or any extra parameter are rejected.
    if (url == null || !url.matches("https://greekcntr\\.org/collation/index\\.html\\?&v=[0-9]{8}")) {
      call.reject("Ungültiger CNTR-Link.");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      call.reject("Kein Browser verfügbar.");
    }
  }

  @PluginMethod
  public void saveJson(PluginCall call) {
    String text = call.getString("text");
    String name = call.getString("name");
    if (exporting) {
      call.reject("Eine Sicherung ist bereits geöffnet.");
      return;
    }
    // The name must be 1 to 120 letters, digits, dots, underscores or hyphens followed by .json,
    // so "notes.json" passes and "my notes.json" fails; the text is capped at 20971520 characters.
    if (text == null || name == null || text.length() > 20971520 || !name.matches("[a-zA-Z0-9._-]{1,120}\\.json")) {
      call.reject("Ungültige Sicherungsdatei.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/json");
    intent.putExtra(Intent.EXTRA_TITLE, name);
    // The flag is raised before the launch so the catch below can lower it again if the picker
    // cannot open.
    exporting = true;
    try {
      startActivityForResult(call, intent, "documentSelected");
    } catch (Exception e) {
      exporting = false;
      call.reject("Dateiauswahl nicht verfügbar.");
    }
  }

  @PluginMethod
  public void savePdf(PluginCall call) {
    String entriesJson = call.getString("entriesJson");
    String name = call.getString("name");
    if (exporting) {
      call.reject("Eine Sicherung ist bereits geöffnet.");
      return;
    }
    if (entriesJson == null || name == null || entriesJson.length() > 2097152 || !name.matches("[a-zA-Z0-9._-]{1,120}\\.pdf")) {
      call.reject("Ungültiger PDF-Export.");
      return;
    }
    try {
      // Parsing here rejects malformed JSON and arrays of more than 5000 entries before any picker
      // opens; pdfSelected parses the same string again from the saved call.
      if (new JSONArray(entriesJson).length() > 5000) throw new Exception();
    } catch (Exception e) {
      call.reject("Ungültige Notizdaten.");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/pdf");
    intent.putExtra(Intent.EXTRA_TITLE, name);
    exporting = true;
    try { startActivityForResult(call, intent, "pdfSelected"); }
    catch (Exception e) { exporting = false; call.reject("Dateiauswahl nicht verfügbar."); }
  }

  @ActivityCallback
  private void pdfSelected(PluginCall call, ActivityResult result) {
    // Cleared before any early return, so a cancelled or failed export never blocks the next one.
    exporting = false;
    if (call == null) return;
    JSObject response = new JSObject();
    // Dismissing the picker is not an error; the promise resolves with cancelled true.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      response.put("cancelled", true);
      call.resolve(response);
      return;
    }
    Uri uri = result.getData().getData();
    // Only content URIs are accepted, and "wt" opens the file truncated, so a shorter export
    // leaves no old bytes behind.
    if (uri == null || !"content".equals(uri.getScheme())) {
      call.reject("Ungültiger Speicherort.");
      return;
    }
    // try-with-resources closes NotesPdf even when writing fails, and its close finishes any open
    // page first.
    try (OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt"); NotesPdf pdf = new NotesPdf()) {
      if (out == null) throw new IllegalStateException();
      JSONArray entries = new JSONArray(call.getString("entriesJson"));
      pdf.newPage();
      // An empty array still produces one titled page with a placeholder line.
      if (entries.length() == 0) pdf.line("Noch keine persönlichen Notizen oder Markierungen.", 12, Color.DKGRAY, false, 0);
      for (int i = 0; i < entries.length(); i++) {
        JSONObject entry = entries.getJSONObject(i);
        String ref = entry.optString("reference"), scope = entry.optString("scope"), quote = entry.optString("quote"), note = entry.optString("note"), color = entry.optString("color");
        // Any oversized field throws and rejects the whole export.
        if (ref.length() > 300 || scope.length() > 100 || quote.length() > 20000 || note.length() > 5000 || color.length() > 20) throw new Exception();
        // Reserves 100 points so an entry's heading is not left alone at the foot of a page;
        // line() starts further pages when the quote or note runs long.
        pdf.ensure(100);
        pdf.line(ref + " - " + scope + " - " + color, 12, Color.rgb(120, 78, 15), true, 0);
        pdf.line(quote, 11, Color.DKGRAY, false, 10);
        pdf.line(note.isEmpty() ? "Markierung ohne Notiz" : note, 12, Color.BLACK, false, 10);
        pdf.y += 12;
      }
      // The PDF is written and flushed while out is still open; the try block closes it
      // afterwards.
      pdf.finish(out); out.flush(); response.put("cancelled", false); call.resolve(response);
    } catch (Exception e) { call.reject("PDF konnte nicht gespeichert werden."); }
  }

  @ActivityCallback
  private void documentSelected(PluginCall call, ActivityResult result) {
    exporting = false;
    if (call == null) return;
    JSObject response = new JSObject();
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      response.put("cancelled", true); call.resolve(response); return;
    }
    Uri uri = result.getData().getData();
    String text = call.getString("text");
    // The text is read again from the saved call; a missing value is rejected together with a bad
    // URI.
    if (uri == null || !"content".equals(uri.getScheme()) || text == null) { call.reject("Ungültiger Speicherort."); return; }
    try (OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
      if (out == null) throw new IllegalStateException("Kein Dateizugriff");
      out.write(text.getBytes(StandardCharsets.UTF_8)); out.flush(); response.put("cancelled", false); call.resolve(response);
    } catch (Exception e) { call.reject("Sicherung konnte nicht gespeichert werden."); }
  }

  /**
   * Lays out text on A4 pages of 595 by 842 points. y is the baseline of the next line and grows
   * with each draw, and every new page resets it to just below the title.
   */
  private static class NotesPdf implements AutoCloseable {
    final PdfDocument document = new PdfDocument(); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    PdfDocument.Page page; Canvas canvas; int number = 0, y = 0;
    /**
     * Adds the footer to the previous page and finishes it, then numbers the new page from 1; the
     * title sits at y=54 and body text starts at 87.
     */
    void newPage() { if (page != null) { footer(); document.finishPage(page); } number++; PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(595, 842, number).create(); page = document.startPage(info); canvas = page.getCanvas(); canvas.drawColor(Color.WHITE); y = 54; paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(18); paint.setColor(Color.rgb(70, 48, 24)); canvas.drawText("Klartext NT - Persönliche Notizen", 44, y, paint); y += 33; }
    /**
     * Drawn on a fixed baseline at 817, below the 790 limit that ensure keeps body text above.
     */
    void footer() { paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(9); paint.setColor(Color.DKGRAY); canvas.drawText("Privater Export - Seite " + number, 44, 817, paint); }
    // Wraps each paragraph to the printable width, breaking at the last space that fits.
    void line(String text, float size, int color, boolean bold, int indent) {
      // Splitting with -1 keeps trailing empty strings, so "a\n\n" gives three paragraphs, and
      // each blank one adds 14 points of space.
      if (text == null) text = ""; String[] paragraphs = text.replace("\r", "").split("\n", -1);
      for (String paragraph : paragraphs) {
        if (paragraph.isEmpty()) { ensure(18); y += 14; continue; }
        while (!paragraph.isEmpty()) {
          ensure((int) size + 10); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size); paint.setColor(color);
          // The width is the page minus 44-point margins on both sides minus the indent: 507 at
          // indent 0 and 497 at indent 10. At least one character is always taken, so a glyph
          // wider than the line cannot stall the loop.
          int maxWidth = 595 - 88 - indent; int count = paint.breakText(paragraph, true, maxWidth, null); if (count < 1) count = 1;
          // When the text does not fit, the line breaks at the last space in the part that fits;
          // with no space, or only one at index 0, the break falls mid-word.
          if (count < paragraph.length()) { int space = paragraph.lastIndexOf(' ', count - 1); if (space > 0) count = space; }
          // The line height is 1.45 times the font size, e.g. 17 points at size 12; trimming the
          // rest drops the space at the break.
          String part = paragraph.substring(0, count).trim(); canvas.drawText(part, 44 + indent, y, paint); y += (int) (size * 1.45f); paragraph = paragraph.substring(count).trim();
        }
      }
    }
    /**
     * The limit is 842 minus 52, which is 790; with no page yet, the first one is started.
     */
    void ensure(int height) { if (page == null || y + height > 842 - 52) newPage(); }
    /**
     * A page is started if none exists, so the output is never empty; page is set to null so the
     * later close() does not finish it a second time.
     */
    void finish(OutputStream out) throws Exception { if (page == null) newPage(); footer(); document.finishPage(page); page = null; document.writeTo(out); document.close(); }
    /**
     * Releases the document after a failed export too; an open page must be finished first.
     */
    @Override public void close() { if (page != null) document.finishPage(page); document.close(); }
  }
}
