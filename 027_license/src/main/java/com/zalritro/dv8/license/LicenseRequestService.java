package com.zalritro.dv8.license;

import com.zalritro.dv8.license.entity.LicenseEntity;
import com.zalritro.dv8.license.entity.LicenseTime;
import com.zalritro.dv8.license.entity.MachineEntity;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Objects;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseRequestService {

    public static final String ACCOUNT_ID = "YOUR_ACCOUNT_ID";
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtqWlLXR/vCJi+XFrV0Nz7" +
            "+zlwx5mchc9WlngNe0C0Y9zL+aveViys6BAIL7CgaSrhgMRW45CdqyPOhcidJaQZL7EuzD9wpzk0t1vn4Pt" +
            "uwIn6rdVWtH9T4eBbgtgeS2BnD3twRD0FJBy4s7SM2p1Zle/nYdkbu+YxBWK1Xgig8uGqCecoiK7AyltIyI" +
            "yMRb+yiZibh15ksmVt3IoY6VEU/7HmXNTankFyA3Muf8cIzrf948zcpsUJ0Prz/mPI3l2MXfLuCsg1a8EIO" +
            "YgYr92RSxeZI1Zuv+0GcsDsuV4eCo0a4ANt7R3dDkGP2bU1KatrymNXa0zzXjGUuH32V1TIQIDAQAB";
    public static final String RETRIEVE_LICENSES_URL = "https://api.keygen.sh/v1/accounts/" +
            ACCOUNT_ID + "/licenses/";
    public static final String VALIDATE_URL = RETRIEVE_LICENSES_URL + "actions/validate-key";
    public static final String MACHINE_URL = "https://api.keygen.sh/v1/accounts/" + ACCOUNT_ID +
            "/machines";

    public static final String LICENSE_VERIFICATION_URL =
            "https://licensing.product.example/api/activate";
    // Content type to send with the requests
    // that needs the JSON-API format.
    public static final String JSON_TYPE_VALUE = "application/vnd.api+json";
    // Headers
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String ACCEPT = "Accept";
    public static final String AUTHORIZATION = "Authorization";
    public static final String X_SIGNATURE = "X-Signature";
    // Cache file name
    public static final String CACHE_FILE = "tmp";
    public static final String CACHE_DELIMITER = ":";
    // Response codes from the API, which
    // are ones we care for.
    public static final int OK = 200;
    public static final int NO_CONTENT = 204;
    public static final int CREATED = 201;
    public static final int UNPROCESSABLE_ENTITY = 422;
    private static Logger logger = LogManager.getLogger(
            LicenseRequestService.class
    );

    private LicenseRequestService() {
    }

    /**
     * Verifies a license key and an activation code with the DV8
     * licensing service.
     *
     * @param licenseKey      The license key.
     * @param activationCode  The activation code.
     * @return Wether the request was successful.
     * @throws UnirestException Exceptions happening during the request.
     */
    public static boolean requestLicenseVerification(
            final String licenseKey,
            final String activationCode)
            throws UnirestException {
        final HttpResponse<String> response = Unirest.post(LICENSE_VERIFICATION_URL)
                .field("licenseKey", licenseKey)
                .field("activationCode", activationCode)
                .asString();
        return response.getStatus() == OK;
    }

    /**
     * Retrieves a license from the keygen licensing system.
     * @param token The API token.
     * @param licenseKey The license key.
     * @return A LicenseEntity object if successful,
     *         otherwise null.
     * @throws UnirestException Exceptions happening during the request.
     */
    public static LicenseEntity requestLicenseRetrieval(
            final String token,
            final String licenseKey)
            throws UnirestException {
        final String credentials = "Bearer " + token;
        final HttpResponse<JsonNode> response = Unirest
                .get(RETRIEVE_LICENSES_URL + licenseKey)
                .header(CONTENT_TYPE, JSON_TYPE_VALUE)
                .header(ACCEPT, JSON_TYPE_VALUE)
                .header(AUTHORIZATION, credentials)
                .asJson();
        if (response.getStatus() == OK) {
            final JsonNode jsonNode = response.getBody();
            final JSONObject license = jsonNode.getObject().getJSONObject("data");
            final JSONObject attributes = license.getJSONObject("attributes");
            if (validLicenseType(jsonNode.getObject())) {
                return new LicenseEntity(
                        license.getString("id"),
                        attributes.getString("key")
                );
            }
        }
        return null;
    }

    /**
     * Validates a license from the keygen licensing system.
     * A valid response is written to the license cache.
     * @param licenseKey The license key.
     * @param info Hardware information needed to identify the
     *             machine activated with the licese.
     * @return True if the license is valid, false otherwise.
     * @throws UnirestException Exceptions happening during the request.
     */
    public static boolean requestLicenseValidation(
            final String licenseKey,
            final HardwareInformation info)
            throws UnirestException {
        final JSONObject data = buildValidationRequest(licenseKey, info);
        final HttpResponse<JsonNode> response = Unirest.post(VALIDATE_URL)
                .header(CONTENT_TYPE, JSON_TYPE_VALUE)
                .header(ACCEPT, JSON_TYPE_VALUE)
                .body(data)
                .asJson();
        final String signature = response.getHeaders().getFirst(X_SIGNATURE);
        final byte[] rawBodyBytes = getRawBodyBytes(response);
        if (response.getStatus() == OK
                && validLicenseType(response.getBody().getObject())
                && validResponse(rawBodyBytes, signature)) {
            final JsonNode jsonNode = response.getBody();
            final String constant = jsonNode.getObject()
                    .getJSONObject("meta")
                    .getString("constant");
            if (constant.equals("VALID")) {
                final Path path = cacheFilePath();
                if (Objects.nonNull(path)) {
                    writeCache(path, rawBodyBytes, signature);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the type of license to what type we expect.
     * The type is stored in the metadata section of the
     * keygen API response. This method validates that.
     * @param response The response from the API.
     * @return Wether the license type was valid or not.
     */
    private static boolean validLicenseType(final JSONObject response) {
        final JSONObject attributes = response.getJSONObject("data")
                .getJSONObject("attributes");
        final JSONObject metadata = attributes.getJSONObject("metadata");
        return LicenseTypeValidator.valid(metadata.getString("type"));
    }

    /**
     * Validates the DV8 license cache. Validates that the
     * cache was created during the same day as we
     * validate it again. Cache files contain prevalidated
     * rest responses from the license service API, so we
     * need to validate the content again.
     * @return Wether the cache file is valid or not.
     */
    public static boolean validCache() {
        final Path path = cacheFilePath();
        if (Objects.isNull(path)) {
            return false;
        }
        try (final BufferedReader reader = Files.newBufferedReader(path)) {
            final String cache = reader.readLine();
            if (Objects.isNull(cache)) {
                return false;
            }
            final String[] cacheContent = cache.split(CACHE_DELIMITER);
            if (cacheContent.length != 2) {
                return false;
            }
            final String signature = cacheContent[0];
            final String encodedBody = cacheContent[1];
            final byte[] rawBodyBytes = Base64.getDecoder().decode(encodedBody);
            final JSONObject responseJson = new JSONObject(
                    Strings.fromByteArray(rawBodyBytes)
            );
            return validResponse(rawBodyBytes, signature)
                    && validLicenseType(responseJson)
                    && validCacheTime(responseJson);
        } catch (final IOException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Deactivates a previously activated machine from the
     * keygen licensing system.
     * @param token The API token.
     * @param machineId The ID of the machine to deactivate.
     * @return Wether the deactivation was successful or not.
     * @throws UnirestException Exceptions happening during the request.
     */
    public static boolean requestMachineDeactivation(
            final String token,
            final String machineId)
            throws UnirestException {
        final HttpResponse<JsonNode> response = Unirest
                .delete(MACHINE_URL + "/" + machineId)
                .header(CONTENT_TYPE, JSON_TYPE_VALUE)
                .header(ACCEPT, JSON_TYPE_VALUE)
                .header(AUTHORIZATION, "Bearer " + token)
                .asJson();
        return response.getStatus() == NO_CONTENT;
    }

    /**
     * Activates a machine with the keygen licensing system.
     * If the machine has previously been activated, it will
     * retrieve that machine.
     *
     * @param licenseId The ID of the license to activate the
     *                  machine with.
     * @param token The API token.
     * @param info Hardware information, needed to identify the machine.
     * @return A MachineEntity with information about the newly activated
     *         machine.
     * @throws UnirestException Exceptions happening during the request.
     */
    public static MachineEntity requestMachineActivation(
            final String licenseId,
            final String token,
            final HardwareInformation info)
            throws UnirestException {
        final JSONObject root = buildMachineActivationRequest(licenseId, info);
        final HttpResponse<JsonNode> response = Unirest
                .post(MACHINE_URL)
                .header(CONTENT_TYPE, JSON_TYPE_VALUE)
                .header(ACCEPT, JSON_TYPE_VALUE)
                .header(AUTHORIZATION, "Bearer " + token)
                .body(root)
                .asJson();
        if (response.getStatus() == CREATED) {
            final JsonNode jsonNode = response.getBody();
            final String id = jsonNode.getObject()
                    .getJSONObject("data")
                    .getString("id");
            return new MachineEntity(id, info.getFingerprint());
        } else if (response.getStatus() == UNPROCESSABLE_ENTITY) {
            final JsonNode jsonNode = response.getBody();
            final JSONArray errors = jsonNode.getObject()
                    .getJSONArray("errors");
            if (isActivatedMachine(errors)) {
                return requestActivatedMachine(token, info);
            }
        }
        return null;
    }

    /**
     * Retrieves an already activated machine from the
     * keygen licensing system.
     * @param token The API token.
     * @param info Hardware information, used to identify the machine.
     * @return An MachineEntity object with information about the retrieved
     *         machine.
     * @throws UnirestException Exceptions happening during the request.
     */
    public static MachineEntity requestActivatedMachine(
            final String token,
            final HardwareInformation info)
            throws UnirestException {
        final HttpResponse<JsonNode> response = Unirest
                .get(MACHINE_URL + "?fingerprint=" + info.getFingerprint())
                .header(CONTENT_TYPE, JSON_TYPE_VALUE)
                .header(ACCEPT, JSON_TYPE_VALUE)
                .header(AUTHORIZATION, "Bearer " + token)
                .asJson();
        if (response.getStatus() == OK) {
            final JsonNode jsonNode = response.getBody();
            final JSONArray machines = jsonNode.getObject()
                    .getJSONArray("data");
            if (machines.length() > 0) {
                final String id = machines.getJSONObject(0)
                        .getString("id");
                return new MachineEntity(id, info.getFingerprint());
            }
        }
        return null;
    }

    /**
     * Reads the timestamp of the cached validation response and
     * the license expiry from the license cache. Returns null if
     * the cache can't be read or the license has no expiry.
     */
    public static LicenseTime getLicenseTime() {
        final Path path = cacheFilePath();
        if (Objects.isNull(path)) {
            return null;
        }
        try (final BufferedReader reader = Files.newBufferedReader(path)) {
            final String cache = reader.readLine();
            if (Objects.isNull(cache)) {
                return null;
            }
            final String[] cacheContent = cache.split(CACHE_DELIMITER);
            if (cacheContent.length != 2) {
                return null;
            }
            final String encodedBody = cacheContent[1];
            final byte[] rawBodyBytes = Base64.getDecoder().decode(encodedBody);
            final JSONObject responseJson = new JSONObject(
                    Strings.fromByteArray(rawBodyBytes)
            );
            final String tsString = responseJson.getJSONObject("meta")
                    .getString("ts");
            final JSONObject attributes = responseJson.getJSONObject("data")
                    .getJSONObject("attributes");
            if (!attributes.has("expiry")) {
                return null;
            }
            final String expiryString = attributes.getString("expiry");
            final OffsetDateTime ts = OffsetDateTime
                    .parse(tsString, DateTimeFormatter.ISO_DATE_TIME);
            final OffsetDateTime expiry = OffsetDateTime
                    .parse(expiryString, DateTimeFormatter.ISO_DATE_TIME);
            return new LicenseTime(ts, expiry);
        } catch (final IOException | IllegalArgumentException
                | JSONException | DateTimeParseException exception) {
            return null;
        }
    }

    /**
     * Retrieves the raw content of a response, so that its
     * signature can be verified against the unmodified bytes.
     *
     * @param response The HTTP response object, got from
     *                 the keygen API.
     * @return An array of bytes representing the content.
     */
    private static byte[] getRawBodyBytes(
            final HttpResponse<JsonNode> response) {
        try (final InputStream in = response.getRawBody()) {
            final byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return bytes;
        } catch (final IOException exception) {
            return new byte[0];
        }
    }

    /**
     * Checks the timestamps of a parsed response JSON object.
     * @param responseJson The response JSON object.
     * @return Wether the timestamps were valid or not.
     */
    private static boolean validCacheTime(final JSONObject responseJson) {
        try {
            final String timestampString = responseJson.getJSONObject("meta")
                    .getString("ts");
            final JSONObject attributes = responseJson.getJSONObject("data")
                    .getJSONObject("attributes");

            final OffsetDateTime timestamp = OffsetDateTime.parse(
                    timestampString, DateTimeFormatter.ISO_DATE_TIME
            );

            System.nanoTime();
            final OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);

            if (attributes.has("expiry")) {
                final String expiryString = attributes.getString("expiry");
                final OffsetDateTime expiry = OffsetDateTime.parse(
                        expiryString, DateTimeFormatter.ISO_DATE_TIME
                );
                return isSameDay(timestamp, now) && expiry.isAfter(now);
            }
            return isSameDay(timestamp, now);
        } catch (final JSONException | DateTimeParseException exception) {
            return false;
        }
    }

    /**
     * Validates wether two timestamp values where created
     * the same day.
     * @param time One time value.
     * @param now A time value created at a later time then
     *            the first time value.
     * @return True if both time values where created the same
     *         day, false otherwise.
     */
    private static boolean isSameDay(
            final OffsetDateTime time,
            final OffsetDateTime now) {
        return time.getYear() == now.getYear()
                && time.getDayOfYear() == now.getDayOfYear();
    }

    /**
     * Writes the content parameter to the file specified
     * by the file path parameter.
     * @param path The file path to write to.
     * @param rawBodyBytes The content to write.
     * @param signature The signature that was generated
     *                  in the response from the keygen API.
     *                  Used to validate the cachce during
     *                  use.
     */
    private static void writeCache(
            final Path path,
            final byte[] rawBodyBytes,
            final String signature) {
        try (final BufferedWriter writer = Files.newBufferedWriter(
                path,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            final String encodedBody = Base64
                    .getEncoder()
                    .encodeToString(rawBodyBytes);
            writer.write(signature + CACHE_DELIMITER + encodedBody);
        } catch (final IOException exception) {
            logger.error("Failed to write license cache.", exception);
        }
    }

    /**
     * Validates a raw response from the keygen
     * licensing API.
     * @param responseBody The body as raw bytes.
     * @param signature The signature to verify with.
     * @return True if both the signature and the raw
     *         body bytes could be verified, false otherwise.
     */
    private static boolean validResponse(final byte[] responseBody,
            final String signature) {
        final byte[] encodedPublicKey = Base64.getDecoder().decode(PUBLIC_KEY);
        final X509EncodedKeySpec spec = new X509EncodedKeySpec(encodedPublicKey);
        try {
            final PublicKey publicKey = KeyFactory
                    .getInstance("RSA").generatePublic(spec);
            final Signature publicSignature = Signature
                    .getInstance("SHA256withRSA");
            publicSignature.initVerify(publicKey);
            publicSignature.update(responseBody);
            final byte[] signatureBytes = Base64.getDecoder().decode(signature);
            return publicSignature.verify(signatureBytes);
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException
                | InvalidKeyException | SignatureException exception) {
            logger.error("Invalid license response", exception);
            return false;
        }
    }

    /**
     * Validates that a machine has already been activated.
     * Used to validate errors from KeyGen during activation
     * attempts, so that the error can be handled properly.
     * @param errors The error response from the KeyGen API.
     * @return True if the machine was activated, false otherwise.
     */
    private static boolean isActivatedMachine(final JSONArray errors) {
        for (int i = 0; i < errors.length(); i++) {
            if (errors.getJSONObject(i).getString("code").equals("FINGERPRINT_TAKEN")) {
                return true;
            }
        }
        return false;
    }

    /*
     * Builds the machine activation request for the specified
     * license id from the hardware information.
     */
    private static JSONObject buildMachineActivationRequest(
            final String licenseId,
            final HardwareInformation info) {
        final JSONObject root = new JSONObject();
        final JSONObject data = new JSONObject();
        data.put("type", "machines");
        final JSONObject attributes = new JSONObject();
        final String fingerprint = info.getFingerprint();
        attributes.put("fingerprint", fingerprint);
        attributes.put("name", info.getName());
        attributes.put("hostname", info.getHostname());
        attributes.put("platform", info.getOs());
        attributes.put("ip", info.getIp());
        data.put("attributes", attributes);
        final JSONObject relationships = new JSONObject();
        final JSONObject license = new JSONObject();
        final JSONObject licenseData = new JSONObject();
        licenseData.put("type", "licenses");
        licenseData.put("id", licenseId);
        license.put("data", licenseData);
        relationships.put("license", license);
        data.put("relationships", relationships);
        root.put("data", data);
        return root;
    }

    /*
     * Creates a validation request from a license key and
     * a hardware information object.
     */
    private static JSONObject buildValidationRequest(
            final String licenseKey,
            final HardwareInformation info) {
        final JSONObject data = new JSONObject();
        final JSONObject meta = new JSONObject();
        meta.put("key", licenseKey);
        final JSONObject scope = new JSONObject();
        scope.put("fingerprint", info.getFingerprint());
        meta.put("scope", scope);
        data.put("meta", meta);
        return data;
    }

    /*
     * Creates the cache folder in the .dv8 folder in the home directory
     * and returns the path of the cache file, or null if the folder
     * could not be created.
     */
    private static Path cacheFilePath() {
        final Path userHomePath = Paths.get(SystemUtils.USER_HOME);
        final Path cacheFolderPath = userHomePath.resolve(".dv8")
                .resolve("cache");
        try {
            Files.createDirectories(cacheFolderPath);
            return cacheFolderPath.resolve(CACHE_FILE);
        } catch (final IOException exception) {
            logger.error("Failed to create cache folder.", exception);
            return null;
        }
    }
}
