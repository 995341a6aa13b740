package com.zalritro.dv8.license;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.entity.LicenseEntity;
import com.zalritro.dv8.license.entity.LicenseFile;
import com.zalritro.dv8.license.entity.LicenseTime;
import com.zalritro.dv8.license.entity.MachineEntity;
import com.zalritro.dv8.license.entity.TokenEntity;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages the licenses. It can activate a new license on a machine,
 * check its validity and deactivate a machine. Each operation can cause an HTTP
 * request to the license API.
 */
public class LicenseService {

    /**
     * Cache file under the user's ".dv8" directory, written after a successful activation and read
     * back by isValid.
     */
    private static final String LICENSE_CACHE_FILE = "license.lic8";
    /**
     * Optional input file with "licenseKey" and "activationCode" keys, read by autoActivate; this
     * class never writes it.
     */
    private static final String LICENSE_FILE = "license";

    private Logger logger = LogManager.getLogger(LicenseService.class);

    /**
     * This method first verifies the license and activates it on the current
     * PC. Finally, it writes the License cache file for future validation
     *
     * If there is an error with any of these operations, it will throw a
     * DeviateException encapsulating the error.
     *
     * @param licenseKey License key of the purchased license
     * @param activationCode Activation code of the current machine
     * @throws UnirestException
     */
    public void activate(String licenseKey, String activationCode)
            throws UnirestException {
        TokenEntity tokenEntity = new TokenEntity(activationCode);
        // Verification runs first, so a key that fails it stops before the license is retrieved or
        // a machine is activated.
        verifyLicense(licenseKey, activationCode);
        LicenseEntity licenseEntity = retrieveValidLicense(tokenEntity,
                licenseKey);
        MachineEntity machineEntity = activateMachine(tokenEntity,
                licenseEntity);
        // The cache file must exist before the check below, because isValid reads the license key
        // and fingerprint back from it; passing true bypasses the cached answer and asks the
        // license API again.
        writeLicenseCacheFile(licenseEntity, machineEntity);
        if (!isValid(true)) {
            // The machine is already activated through the API at this point, so this failure does
            // not undo that activation.
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.INVALID_LICENSE_KEY);
        }
    }

    private void verifyLicense(String licenseKey, String activationCode)
            throws UnirestException {
        boolean verified = LicenseRequestService.requestLicenseVerification(
                licenseKey, activationCode);
        if (!verified) {
            // A false answer becomes a DeviateException, so callers never receive a boolean from
            // this step.
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_VERIFICATION_ERROR);
        }
    }

    /**
     * Tries to deactivate and remove the license from the current machine
     *
     * @param activationCode Activation code of the current PC
     * @throws UnirestException
     */
    public void deactivate(String activationCode) throws UnirestException {
        TokenEntity tokenEntity = new TokenEntity(activationCode);
        // Fails with MACHINE_NOT_FOUND before any deactivation request if the API has no machine
        // for this hardware.
        MachineEntity machineEntity = retrieveValidMachine(tokenEntity);
        boolean deactivated = deactivateMachine(tokenEntity, machineEntity);
        if (deactivated) {
            // The cache file is removed only after the API confirms deactivation; on failure it is
            // kept.
            cleanLicenseFile();
        } else {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.MACHINE_DEACTIVATION_FAILED);
        }
    }

    /**
     * Checks the validity of the license for the current machine using the
     * license cache file. Unless the cache is invalidated and still valid, the
     * license is validated through the license API.
     *
     * @param invalidateCache <b>true</b> to ignore the cached validation
     * @return <b>true</b> if the license is valid, <b>false</b> otherwise or
     * if the license cache file cannot be read.
     */
    public boolean isValid(boolean invalidateCache) throws UnirestException {
        ObjectMapper objectMapper = new ObjectMapper();
        try (BufferedReader br = Files.newBufferedReader(
                licenseCacheFilePath())) {
            // A missing or unreadable cache file raises IOException, which is logged below and
            // reported as not valid.
            LicenseFile licenseFile = objectMapper.readerFor(LicenseFile.class)
                    .readValue(br);
            HardwareInformation information = retrieveHardwareInformation();
            // A fingerprint mismatch is rejected locally without any API request, so a cache file
            // copied from other hardware fails here.
            if (!validLicenseFile(licenseFile, information)) {
                return false;
            }
            // The cached answer is used only when the caller allows it; otherwise the key stored
            // in the file is validated remotely.
            if (!invalidateCache && LicenseRequestService.validCache()) {
                return true;
            }
            String licenseKey = licenseFile.getLicense().getLicenseKey();
            return LicenseRequestService.requestLicenseValidation(licenseKey,
                    information);
        } catch (IOException ex) {
            logger.error("Unable to verify the license", ex);
            return false;
        }
    }

    /**
     * Tries to automatically activate the license with a ".../.dv8/license"
     * license file that contains "licenseKey" and "activationCode".
     *
     * @return <b>true</b> if the activation was possible
     */
    public boolean autoActivate() throws UnirestException {
        Path dv8LicenseFilePath = licenseFilePath();
        // A missing file is the normal case, so it returns false without logging.
        if (!Files.exists(dv8LicenseFilePath)) {
            return false;
        }
        try (BufferedReader br = Files.newBufferedReader(dv8LicenseFilePath)) {
            ObjectMapper objectMapper = new ObjectMapper();
            Map<String, String> license = objectMapper.readValue(br,
                    new TypeReference<Map<String, String>>() {});
            String licenseKey = license.get("licenseKey");
            String machineId = license.get("activationCode");
            // Both keys must be present; if either is missing, no request is made and false is
            // returned. activate reports its own failures by throwing, not by returning false.
            if (Objects.nonNull(licenseKey) && Objects.nonNull(machineId)) {
                activate(licenseKey, machineId);
                return true;
            }
        } catch (IOException ex) {
            logger.error("Unable to verify the license in " +
                    dv8LicenseFilePath.toString(), ex);
        }
        return false;
    }

    /**
     * Verifies the validity of the fingerprint: the fingerprint retrieved from
     * the local machine and the one stored in the license file must be the same
     *
     * @return <b>true</b> if the fingerprint is valid
     */
    private boolean validLicenseFile(LicenseFile licenseFile, HardwareInformation hardwareInformation) {
        MachineEntity machine = licenseFile.getMachine();
        // A cache file without a machine entry is never valid.
        return Objects.nonNull(machine) && machine.getFingerPrint().equals(hardwareInformation.getFingerprint());
    }

    private HardwareInformation retrieveHardwareInformation() {
        HardwareInformation information = new HardwareInformation();
        // Null and empty fingerprints are both refused, so no comparison is ever made against an
        // empty local value.
        if (Objects.isNull(information.getFingerprint())
                || information.getFingerprint().isEmpty()) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNSUPPORTED_MACHINE);
        }
        return information;
    }

    private void writeLicenseCacheFile(LicenseEntity licenseEntity,
                                       MachineEntity machineEntity) {
        LicenseFile licenseFile = new LicenseFile(licenseEntity, machineEntity);
        Path licensePath = licenseCacheFilePath();
        // TRUNCATE_EXISTING makes a new activation replace the old content rather than leave
        // trailing bytes of a longer previous file.
        try (BufferedWriter writer = Files.newBufferedWriter(
                licensePath,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            JsonFactory jsonFactory = new JsonFactory();
            JsonGenerator generator = jsonFactory.createGenerator(writer);
            generator.setCodec(new ObjectMapper());
            generator.writeObject(licenseFile);
            writer.flush();
        } catch (IOException ex) {
            // An I/O failure aborts activation even though the machine has already been activated
            // through the API.
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_FILE_NOT_BUILT);
        }
    }

    private void cleanLicenseFile() {
        try {
            // Removal is best effort: a failure is only logged, and an absent file is not an
            // error.
            Files.deleteIfExists(licenseCacheFilePath());
        } catch (IOException ex) {
            logger.error("Unable to remove the license file", ex);
        }
    }

    private boolean deactivateMachine(TokenEntity tokenEntity,
                                      MachineEntity machineEntity) throws UnirestException {
        return LicenseRequestService.requestMachineDeactivation(
                tokenEntity.getToken(), machineEntity.getMachineId());
    }

    private MachineEntity activateMachine(TokenEntity tokenEntity,
                                          LicenseEntity licenseEntity) throws UnirestException {
        HardwareInformation hardwareInformation = retrieveHardwareInformation();
        MachineEntity machineEntity = LicenseRequestService
                .requestMachineActivation(licenseEntity.getLicenseId(),
                        tokenEntity.getToken(), hardwareInformation);
        // A null activation answer is reported as the activated-machine limit.
        if (Objects.isNull(machineEntity)) {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.ACTIVATED_MACHINE_LIMIT);
        }
        return machineEntity;
    }

    private MachineEntity retrieveValidMachine(TokenEntity tokenEntity)
            throws UnirestException {
        HardwareInformation hardwareInformation = retrieveHardwareInformation();
        MachineEntity machineEntity = LicenseRequestService
                .requestActivatedMachine(tokenEntity.getToken(),
                        hardwareInformation);
        if (Objects.isNull(machineEntity)) {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.MACHINE_NOT_FOUND);
        }
        return machineEntity;
    }

    private LicenseEntity retrieveValidLicense(TokenEntity tokenEntity,
                                               String licenseKey) throws UnirestException {
        LicenseEntity licenseEntity = LicenseRequestService
                .requestLicenseRetrieval(tokenEntity.getToken(), licenseKey);
        // A null retrieval answer is reported as LICENSE_NOT_FOUND.
        if (Objects.isNull(licenseEntity)) {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_NOT_FOUND);
        }
        return licenseEntity;
    }

    private Path licenseCacheFilePath() {
        // Both files resolve against the user home directory, so each OS user has a separate
        // license.
        Path userHomePath = Paths.get(SystemUtils.USER_HOME);
        return userHomePath.resolve(".dv8").resolve(LICENSE_CACHE_FILE);
    }

    private Path licenseFilePath() {
        Path userHomePath = Paths.get(SystemUtils.USER_HOME);
        return userHomePath.resolve(".dv8").resolve(LICENSE_FILE);
    }

    public LicenseTime getLicenseTime() {
        return LicenseRequestService.getLicenseTime();
    }
}
