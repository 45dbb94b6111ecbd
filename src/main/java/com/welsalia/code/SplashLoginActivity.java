/*
 * Builds a login card in code and lets the user into MainActivity only after a licence code passes
 * a server check over HTTP POST. On start it either re-validates a code saved in SharedPreferences
 * or starts device pairing. In pairing, the TV polls a pairing endpoint, shows the short code the
 * server returns and, once the server reports the device as linked, validates the resolved code.
 * Network calls run one at a time on a single-thread executor, and results come back to the UI
 * thread through runOnUiThread. A main-looper Handler times the pairing polls with PairTask
 * objects that call back into dispatchPairTask. A successful validation stores the code and starts
 * MainActivity.
 */
package com.welsalia.code;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.cobalt.app.MainActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SplashLoginActivity extends Activity {

    private static final String TAG = "SplashLogin";

    /**
     * Preferences file and key for the last code that was granted access; it is written only on
     * success and removed only when an automatic validation gets reason not_found.
     */
    private static final String PREFS = "app_prefs";
    private static final String KEY_CODE = "saved_code";

    /** Base URL of the licence server; the JVM system property license.server overrides it. */
    private static final String SERVER = System.getProperty("license.server", "https://license.example");
    /**
     * CHECK_URL takes ordinary codes, MIVELIO_TV_URL takes 8-character portal codes and codes that
     * CHECK_URL reports as belonging to another app, and PAIR_URL answers the pairing polls.
     */
    private static final String CHECK_URL = SERVER + "/panel/api/check_code.php";
    private static final String MIVELIO_TV_URL = SERVER + "/panel/api/check_mivelio_tv.php";
    private static final String PAIR_URL = SERVER + "/panel/api/check_mivelio_pair.php";

    private EditText edtCode;
    private Button btnValidate;
    private ProgressBar progress;
    private TextView txtStatus;
    private TextView txtPairCode;

    /**
     * Runs validation requests and pairing fetches off the main thread, one at a time in
     * submission order, so a poll and a validation never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The code saved on success: requestActivation sets it to the entered code, and
     * rememberLicenseCode may replace it with the code the server resolves from a portal short
     * code.
     */
    private String pendingCode;
    /**
     * Short code now on screen; while it is null or empty the next poll asks the server for a new
     * code, otherwise it asks for status.
     */
    private String shownPairCode;
    /**
     * Once true, schedulePairPoll posts nothing and applyPairUpdate ignores results; set by
     * onDestroy, by a linked answer and by missing_device.
     */
    private boolean pairStopped;
    /**
     * Created by startDevicePairing; while it is null schedulePairPoll does nothing, so no poll
     * can run before pairing starts.
     */
    private Handler pairHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: buildDialogUi assigns edtCode, txtStatus and txtPairCode, which
        // validateCode and startDevicePairing use right below.
        setContentView(buildDialogUi());
        Log.d(TAG, "onCreate() CHECK_URL=" + CHECK_URL);

        String savedCode = getPrefs().getString(KEY_CODE, "");
        if (savedCode != null && !savedCode.trim().isEmpty()) {
            savedCode = savedCode.trim();
            edtCode.setText(savedCode);
            Log.d(TAG, "Auto-validate saved code: " + maskCode(savedCode));
            // silentAuto=true changes the status text and lets a not_found answer delete the saved
            // code.
            validateCode(savedCode, true);
        } else {
            Log.d(TAG, "No saved code.");
            startDevicePairing();
        }

        btnValidate.setOnClickListener(v -> {
            String code = edtCode.getText().toString().trim();
            Log.d(TAG, "Validate clicked. code=" + maskCode(code));
            // Blank input only updates the status text; no request is sent.
            if (code.isEmpty()) {
                txtStatus.setText("Digite um código.");
                return;
            }
            validateCode(code, false);
        });
    }

    /**
     * Builds a full-screen FrameLayout with a centred card 320dp wide. As a side effect it assigns
     * edtCode, btnValidate, progress, txtStatus and txtPairCode, so it must run before any of them
     * is used.
     */
    private View buildDialogUi() {
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // getIdentifier returns 0 when no drawable named login_1 exists; the gradient below is
        // used in that case.
        int bgId = getResources().getIdentifier("login_1", "drawable", getPackageName());
        if (bgId != 0) {
            root.setBackgroundResource(bgId);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setColors(new int[]{0xFF000000, 0xF2FFFFFE});
            root.setBackground(bg);
        }

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(dp(320), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        card.setLayoutParams(cardLp);

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#CC0F0F0F"));
        cardBg.setCornerRadius(dp(16));
        cardBg.setStroke(dp(1), Color.parseColor("#33FFFFFF"));
        card.setBackground(cardBg);

        ImageView logo = new ImageView(this);
        int logoId = getResources().getIdentifier("tubetvon", "drawable", getPackageName());
        // With no logo drawable the ImageView stays empty but still takes its 128x80dp slot.
        if (logoId != 0) {
            logo.setImageResource(logoId);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(128), dp(80));
        logoLp.gravity = Gravity.CENTER;
        logoLp.bottomMargin = dp(20);
        logo.setLayoutParams(logoLp);

        TextView title = new TextView(this);
        title.setText("Bienvenido");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleLp.bottomMargin = dp(10);
        title.setLayoutParams(titleLp);

        TextView subtitle = new TextView(this);
        subtitle.setText("Código de 6 u 8 caracteres");
        subtitle.setTextColor(Color.parseColor("#CCCCCC"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        subLp.bottomMargin = dp(14);
        subtitle.setLayoutParams(subLp);

        edtCode = new EditText(this);
        edtCode.setHint("Ex: 123456");
        edtCode.setInputType(InputType.TYPE_CLASS_TEXT);
        edtCode.setTextColor(Color.WHITE);
        edtCode.setHintTextColor(Color.parseColor("#88FFFFFF"));
        edtCode.setPadding(dp(12), dp(12), dp(12), dp(12));
        edtCode.setSingleLine(true);
        GradientDrawable edtBg = new GradientDrawable();
        edtBg.setColor(Color.parseColor("#33000000"));
        edtBg.setCornerRadius(dp(12));
        edtBg.setStroke(dp(1), Color.parseColor("#CCFFFFFF"));
        edtCode.setBackground(edtBg);
        LinearLayout.LayoutParams edtLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        edtCode.setLayoutParams(edtLp);

        btnValidate = new Button(this);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColors(new int[]{0xFFCC0000, 0xFFFF4444});
        btnBg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        btnBg.setCornerRadius(dp(20));
        btnValidate.setBackground(btnBg);
        btnValidate.setTextColor(Color.WHITE);
        btnValidate.setText("CONECTAR");
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnLp.topMargin = dp(12);
        btnValidate.setLayoutParams(btnLp);

        progress = new ProgressBar(this);
        // Hidden until setLoading(true) shows it during a request.
        progress.setVisibility(View.GONE);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        pLp.gravity = Gravity.CENTER_HORIZONTAL;
        pLp.topMargin = dp(10);
        progress.setLayoutParams(pLp);

        txtStatus = new TextView(this);
        txtStatus.setTextColor(Color.parseColor("#FFCCCCCC"));
        txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        txtStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        stLp.topMargin = dp(12);
        txtStatus.setLayoutParams(stLp);

        card.addView(logo);
        card.addView(title);
        // Placed between title and subtitle; it stays hidden until startDevicePairing shows it.
        card.addView(buildPairCodeView());
        card.addView(subtitle);
        card.addView(edtCode);
        card.addView(btnValidate);
        card.addView(progress);
        card.addView(txtStatus);

        root.addView(card);
        return root;
    }

    /**
     * Truncates toward zero: 18dp at density 1.5 gives 27px, and 1dp at density 0.75 gives 0px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Disables the input and the button while a request runs, so the button cannot start a second
     * validation; pairing can still call validateCode on its own.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnValidate.setEnabled(!loading);
        edtCode.setEnabled(!loading);
    }

    // ====================== VALIDACIÓN ======================

    private void validateCode(String code, boolean silentAuto) {
        // Sets the loading state on the calling thread, which must be the UI thread, then sends
        // the request to the executor. Every view change afterwards goes back through
        // runOnUiThread.
        setLoading(true);
        txtStatus.setText(silentAuto ? "Validando..." : "Consultando servidor...");
        Log.d(TAG, "validateCode() silentAuto=" + silentAuto + " code=" + maskCode(code));

        executor.execute(() -> {
            // Declared outside the try so the catch can still log the status and body when parsing
            // fails after a response has arrived.
            HttpResult last = null;
            try {
                last = requestActivation(code);

                Log.d(TAG, "HTTP status=" + last.httpCode);
                Log.d(TAG, "Response body (first 500): " + trimForLog(last.body, 500));

                // Throws for a body that is not a JSON object, such as an HTML error page; control
                // then moves to the catch and the generic connection message.
                JSONObject json = new JSONObject(last.body);

                boolean ok = json.optBoolean("ok", false);
                String reason = json.optString("reason", "");
                String expiresAt = json.optString("expires_at", "");
                // Integer.MIN_VALUE when days_left is missing or cannot be turned into an int,
                // which fails the >= 0 test below, so such a response is denied.
                int serverDaysLeft = json.optInt("days_left", Integer.MIN_VALUE);

                // Cálculo local (usa la misma fecha de vencimiento)
                int localDaysLeft = computeLocalDaysLeft(expiresAt);

                Log.d(TAG, "Parsed JSON -> ok=" + ok +
                        " reason=" + reason +
                        " expires_at=" + expiresAt +
                        " serverDaysLeft=" + serverDaysLeft +
                        " localDaysLeft=" + localDaysLeft +
                        " deviceNow=" + getDeviceNow());

                // Read on the executor thread before posting, so the lambda gets the code for this
                // request, including any code the server resolved in rememberLicenseCode.
                String finalCode = pendingCode;
                runOnUiThread(() -> {
                    setLoading(false);

                    // ✅ ÚNICA condición de acceso:
                    // ok=true AND serverDaysLeft>=0 AND localDaysLeft>=0
                    if (ok && serverDaysLeft >= 0 && localDaysLeft >= 0) {
                        // Saves finalCode, not the text in the box: for a resolved portal short
                        // code this is the server's code field, so the next launch auto-validates
                        // with that code.
                        getPrefs().edit().putString(KEY_CODE, finalCode).apply();
                        txtStatus.setText("Liberado ✅ Expira en: " + expiresAt);
                        Log.d(TAG, "ACCESS GRANTED -> redirecting to MainActivity");
                        startActivity(new Intent(this, MainActivity.class));
                        // Finishing removes this screen from the back stack, so Back from
                        // MainActivity does not return to the login card.
                        finish();
                        return;
                    }

                    // A partir de acá, siempre DENEGADO
                    boolean isExpired = (localDaysLeft < 0) || (serverDaysLeft < 0) || "expired".equals(reason)
                            || (ok && (localDaysLeft < 0));

                    // ambiguous is checked before everything else and overrides expiry and every
                    // other reason.
                    String msg = "ambiguous".equals(reason)
                            ? "Este código existe en más de un panel. Pide otro código."
                            : null;
                    // Only the automatic path drops the saved code on not_found, so the next
                    // launch goes to pairing instead of retrying a dead code.
                    if (msg == null && silentAuto && "not_found".equals(reason)) {
                        Log.d(TAG, "Auto-validate: not_found. Removing saved code.");
                        getPrefs().edit().remove(KEY_CODE).apply();
                    }
                    if (msg == null) {
                        // Order matters. A missing expires_at beats every reason, so
                        // {"ok":false,"reason":"not_found"} shows the invalid-response text.
                        // isExpired is also true whenever days_left is absent or expires_at does
                        // not parse, so a non-empty expires_at with, say, reason=inactive shows
                        // the expired text unless both day counts are >= 0.
                        if (expiresAt == null || expiresAt.trim().isEmpty()) {
                            msg = "Respuesta inválida del servidor.";
                        } else if (isExpired) {
                            msg = "Código expirado ❌\nExpira/expiró en: " + expiresAt;
                        } else if ("not_found".equals(reason)) {
                            msg = "Código inválido ❌";
                        } else if ("db_not_found".equals(reason)) {
                            msg = "Servidor sin banco configurado.";
                        } else if ("server_error".equals(reason)) {
                            msg = "Error en servidor.";
                        } else if ("device_limit_reached".equals(reason)) {
                            msg = "Esta licencia ya tiene todos sus dispositivos.";
                        } else if ("inactive".equals(reason)) {
                            msg = "La licencia no está activa.";
                        } else if ("missing_device".equals(reason)) {
                            msg = "Este televisor no tiene un identificador válido.";
                        } else if ("short_code_required".equals(reason)) {
                            msg = "Escribe el código de 8 caracteres del portal.";
                        } else {
                            msg = "Acceso denegado ❌";
                        }
                    }
                    Log.d(TAG, "ACCESS DENIED -> " + msg);
                    txtStatus.setText(msg);
                });

            } catch (Exception e) {
                // Catches network failures, JSON parse errors and anything thrown by
                // requestActivation; the user only sees a generic message, with details in the
                // log.
                int httpCode = (last != null) ? last.httpCode : -1;
                String body = (last != null) ? trimForLog(last.body, 300) : "(null)";
                Log.e(TAG, "validateCode() error. http=" + httpCode + " body=" + body, e);

                runOnUiThread(() -> {
                    setLoading(false);
                    txtStatus.setText("Error de conexión/servidor.\nVea el Logcat.");
                });
            }
        });
    }

    // ====================== HTTP ======================

    private static class HttpResult {
        /**
         * HTTP status, or 200 for the response that missingDeviceResult builds without any
         * request.
         */
        final int httpCode;
        /**
         * Response text with line breaks removed by readAll.
         */
        final String body;
        HttpResult(int httpCode, String body) {
            this.httpCode = httpCode;
            this.body = body;
        }
    }

    /**
     * Sends one URL-encoded UTF-8 pair: key "code" with value "AB 12" becomes "code=AB+12".
     */
    private HttpResult postForm(String urlStr, String key, String value) throws Exception {
        return postRaw(urlStr,
                URLEncoder.encode(key, "UTF-8") + "=" +
                URLEncoder.encode(value, "UTF-8"));
    }

    private String readAll(InputStream is) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    // ====================== CÁLCULOS ======================

    private int computeLocalDaysLeft(String expiresAt) {
        // Returns Integer.MIN_VALUE for null or unparseable input, so the >= 0 access check fails.
        // Strict parsing rejects out-of-range fields such as month 13. parse(String) may stop
        // before the end of the text, so a value with a trailing time part still parses as its
        // date.
        if (expiresAt == null) return Integer.MIN_VALUE;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sdf.setLenient(false);

            Date exp = sdf.parse(expiresAt);

            Calendar cExp = Calendar.getInstance();
            cExp.setTime(exp);
            // Both sides are moved to midnight in the default time zone, so the difference counts
            // calendar days: expiry today gives 0, which is still allowed, and expiry yesterday
            // gives -1.
            setStartOfDay(cExp);

            Calendar cNow = Calendar.getInstance();
            setStartOfDay(cNow);

            long diffMs = cExp.getTimeInMillis() - cNow.getTimeInMillis();
            long days = diffMs / (1000L * 60 * 60 * 24);
            return (int) days;

        } catch (Exception e) {
            Log.e(TAG, "computeLocalDaysLeft() parse error expiresAt=" + expiresAt, e);
            return Integer.MIN_VALUE;
        }
    }

    private void setStartOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Used only in the log line of validateCode.
     */
    private String getDeviceNow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }

    // ====================== LOG HELPERS ======================

    private String maskCode(String code) {
        // Keeps the first and last two characters: "ABCD1234" becomes "AB****34"; codes of 4
        // characters or fewer are fully masked.
        if (code == null) return "(null)";
        String c = code.trim();
        if (c.length() <= 4) return "****";
        return c.substring(0, 2) + "****" + c.substring(c.length() - 2);
    }

    private String trimForLog(String s, int max) {
        if (s == null) return "(null)";
        // Removes CR and LF so the log entry stays on one line, then cuts it to max characters and
        // adds "...".
        String x = s.replace("\n", "").replace("\r", "");
        if (x.length() <= max) return x;
        return x.substring(0, max) + "...";
    }

    @Override
    protected void onDestroy() {
        // Stops pairing and clears queued handler callbacks before teardown, so no PairTask posted
        // earlier runs afterwards; shutdownNow then drops queued executor tasks and interrupts the
        // running one.
        pairStopped = true;
        if (pairHandler != null) pairHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Log.d(TAG, "onDestroy() - shutdown executor");
        executor.shutdownNow();
    }

    // ====================== VINCULACIÓN DE TELEVISORES ======================

    private String buildMivelioTvBody(String code, String deviceId, boolean usePortalCode) throws Exception {
        // usePortalCode only picks the field name: (code, id, true) gives
        // "short_code=<code>&device_id=<id>&device_name=<maker model>", and false uses "code=".
        StringBuilder body = new StringBuilder();
        body.append(URLEncoder.encode(usePortalCode ? "short_code" : "code", "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(code, "UTF-8"))
            .append("&")
            .append(URLEncoder.encode("device_id", "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(deviceId, "UTF-8"))
            .append("&")
            .append(URLEncoder.encode("device_name", "UTF-8"))
            .append("=")
            .append(URLEncoder.encode(getTvDeviceName(), "UTF-8"));
        return body.toString();
    }

    private TextView buildPairCodeView() {
        // Assigns the txtPairCode field as a side effect; the view starts hidden with a dash
        // placeholder.
        txtPairCode = new TextView(this);
        txtPairCode.setText("--------");
        txtPairCode.setTextColor(Color.WHITE);
        txtPairCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        txtPairCode.setGravity(Gravity.CENTER);
        txtPairCode.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.bottomMargin = dp(8);
        txtPairCode.setLayoutParams(lp);
        return txtPairCode;
    }

    private void fetchPairUpdate() {
        try {
            // Runs on the executor thread; it returns quietly if pairing stopped while this task
            // waited in the queue.
            if (pairStopped) return;

            // Stays missing_device when there is no usable device id; otherwise it becomes
            // connection before the POST, so a failed request reports reason=connection.
            String response = "{\"ok\":false,\"reason\":\"missing_device\"}";
            String deviceId = getAndroidId();
            if (deviceId != null) {
                StringBuilder body = new StringBuilder();
                body.append("device_kind=tv&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"));
                // The first request, or the first after the code expires, sends device_name to ask
                // for a new code; later requests only ask for status.
                if (shownPairCode == null || shownPairCode.length() <= 0) {
                    body.append("&device_name=").append(URLEncoder.encode(getTvDeviceName(), "UTF-8"));
                } else {
                    body.append("&action=status");
                }
                response = "{\"ok\":false,\"reason\":\"connection\"}";
                try {
                    // postRaw returns error bodies for non-2xx statuses, so server-side reasons
                    // still reach applyPairUpdate.
                    response = postRaw(PAIR_URL, body.toString()).body;
                } catch (Exception ignored) {
                    // Si falla la consulta se responde con reason=connection.
                }
            }
            // Mode 1 makes dispatchPairTask apply the response on the UI thread.
            runOnUiThread(new PairTask(this, 1, response));
        } catch (Throwable t) {
            // Rethrows any Throwable from the block, checked ones included, without wrapping it.
            throw sneakyThrow(t);
        }
    }

    // Relanza cualquier excepción sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type parameter is erased, so the original throwable is thrown unchanged
        // and the return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    private String getAndroidId() {
        // Lowercases the id, requires exactly 16 hex characters, and rejects a fixed list of
        // values plus any id made of one repeated character. Callers treat null as missing_device.
        String rawValue = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (rawValue == null) return null;
        String id = rawValue.toLowerCase();
        if (!id.matches("[a-f0-9]{16}")) return null;
        if ("0000000000000000".equals(id) || "ffffffffffffffff".equals(id) || "9774d56d682e549c".equals(id) || "0123456789abcdef".equals(id) || id.matches("(.)\\1{15}")) {
            return null;
        }
        return id;
    }

    private String getTvDeviceName() {
        // Gives "maker model"; a null model becomes "Televisor", and a null or empty manufacturer
        // leaves the model alone.
        String model = Build.MODEL;
        if (model == null) model = "Televisor";
        String maker = Build.MANUFACTURER;
        return maker != null && maker.length() > 0 ? maker + " " + model : model;
    }

    private boolean isPortalShortCode(String value) {
        if (value == null) return false;
        // Only this check is normalised: "abcd-2345" becomes "ABCD2345" and matches, while
        // "ABCD1234" fails because of the 1. requestActivation still sends the input as it was
        // typed.
        String code = value.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        if (code.length() != 8) return false;
        // Alfabeto del portal sin caracteres ambiguos (I, O, 0, 1).
        return code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}");
    }

    private HttpResult missingDeviceResult() {
        // Uses status 200 so validateCode's normal parsing shows the missing_device reason without
        // sending a request.
        return new HttpResult(200, "{\"ok\":false,\"reason\":\"missing_device\"}");
    }

    private HttpResult postRaw(String urlStr, String formBody) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        // Connect and read each time out after 15 seconds and throw, which validateCode turns into
        // the connection message.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "AndroidApp");

        OutputStream os = conn.getOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
        writer.write(formBody);
        writer.flush();
        writer.close();
        os.close();

        // Sends the request and blocks for the status; error statuses do not throw here, and their
        // body is read from the error stream.
        int code = conn.getResponseCode();
        InputStream is;
        if (code >= 200 && code < 300) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
        }
        String response = readAll(is);
        if (is != null) is.close();
        conn.disconnect();
        return new HttpResult(code, response);
    }

    private void rememberLicenseCode(HttpResult result) {
        // When the answer is ok and has a non-empty code field, that code replaces pendingCode so
        // it is saved instead of the short code. Parse errors are ignored here because
        // validateCode parses the same body again.
        if (result == null) return;
        try {
            JSONObject json = new JSONObject(result.body);
            if (json.optBoolean("ok", false)) {
                String resolvedCode = json.optString("code", "");
                if (resolvedCode.length() > 0) pendingCode = resolvedCode;
            }
        } catch (Exception ignored) {}
    }

    private HttpResult requestActivation(String code) throws Exception {
        // Resets pendingCode to the entered code on every call. Portal short codes go straight to
        // MIVELIO_TV_URL. Other codes go to CHECK_URL, and a wrong_app answer whose code_app is
        // "mivelio" is retried at MIVELIO_TV_URL with the field name "code".
        pendingCode = code;
        if (isPortalShortCode(code)) {
            String deviceId = getAndroidId();
            if (deviceId == null) return missingDeviceResult();
            HttpResult result = postRaw(MIVELIO_TV_URL, buildMivelioTvBody(code, deviceId, true));
            rememberLicenseCode(result);
            return result;
        }

        HttpResult result = postForm(CHECK_URL, "code", code);
        JSONObject json = new JSONObject(result.body);
        // An ok answer from CHECK_URL is final; no second endpoint is called.
        if (json.optBoolean("ok", false)) return result;

        String reason = json.optString("reason", "");
        String appOfCode = json.optString("code_app", "");
        if ("wrong_app".equals(reason) && "mivelio".equals(appOfCode)) {
            String deviceId = getAndroidId();
            if (deviceId == null) return missingDeviceResult();
            // This retry result does not go through rememberLicenseCode, so pendingCode stays the
            // entered code.
            return postRaw(MIVELIO_TV_URL, buildMivelioTvBody(code, deviceId, false));
        }
        return result;
    }

    private void schedulePairPoll(long delay) {
        // Posts a mode-0 PairTask to the main handler after delay ms; does nothing once stopped or
        // before pairing has started.
        if (pairStopped || pairHandler == null) return;
        pairHandler.postDelayed(new PairTask(this, 0, null), delay);
    }

    private void startDevicePairing() {
        // Clears the stop flag, shows the placeholder and creates the handler. Even a delay of 0
        // runs in a later main-loop turn, after onCreate returns.
        pairStopped = false;
        if (txtPairCode != null) {
            txtPairCode.setVisibility(View.VISIBLE);
            txtPairCode.setText("Preparando código...");
        }
        pairHandler = new Handler(Looper.getMainLooper());
        schedulePairPoll(0L);
    }

    private void applyPairUpdate(String body) {
        // Runs on the UI thread. pending with an 8-character short_code shows it and polls again
        // in 3s. linked or already with a 6-character code stops pairing and validates. qr_expired
        // or not_found clears the shown code and retries in 500ms. missing_device stops. Anything
        // else, including reason=connection, an unparseable body or
        // {"ok":true,"reason":"pending","short_code":"ABC"}, shows the waiting text and polls
        // again in 3s.
        if (pairStopped || isFinishing()) return;

        JSONObject json = null;
        if (body != null) {
            try {
                json = new JSONObject(body);
            } catch (Exception ignored) {}
        }
        if (json != null) {
            boolean ok = json.optBoolean("ok", false);
            String reason = json.optString("reason", "");
            String shortCode = json.optString("short_code", "");
            String resolvedCode = json.optString("code", "");

            if (ok && "pending".equals(reason)) {
                if (shortCode.length() == 8) {
                    shownPairCode = shortCode;
                    if (txtPairCode != null) txtPairCode.setText(shortCode);
                    txtStatus.setText("Escribe este código en Velio+ Music. Vale 10 minutos.");
                    schedulePairPoll(3000L);
                    return;
                }
            }
            if (ok && ("linked".equals(reason) || "already".equals(reason))) {
                if (resolvedCode.length() == 6) {
                    pairStopped = true;
                    if (txtPairCode != null) txtPairCode.setText("Vinculada");
                    // Not silent, so a not_found answer here does not touch the saved preferences.
                    validateCode(resolvedCode, false);
                    return;
                }
            }
            if ("qr_expired".equals(reason) || "not_found".equals(reason)) {
                // Clearing the shown code makes the next fetchPairUpdate ask for a fresh code with
                // device_name instead of action=status.
                shownPairCode = "";
                if (txtPairCode != null) txtPairCode.setText("--------");
                txtStatus.setText("El código venció. Generando otro...");
                schedulePairPoll(500L);
                return;
            }
            if ("missing_device".equals(reason)) {
                pairStopped = true;
                txtStatus.setText("Este televisor no tiene un identificador válido.");
                return;
            }
        }
        txtStatus.setText("Esperando autorización en Velio+ Music...");
        schedulePairPoll(3000L);
    }

    public void dispatchPairTask(int mode, String body) {
        // Each poll goes main thread, then executor, then main thread. A mode-0 task fired by the
        // handler on the main looper submits itself to the executor, where the same mode-0 task
        // calls fetchPairUpdate. Mode 1 comes through runOnUiThread and applies the result.
        if (mode == 0) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                executor.execute(new PairTask(this, 0, null));
            } else {
                fetchPairUpdate();
            }
        } else {
            applyPairUpdate(body);
        }
    }
}
