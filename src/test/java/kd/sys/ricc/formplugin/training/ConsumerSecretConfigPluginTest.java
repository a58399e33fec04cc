/*
 * Tests the dialog that binds this environment to the training cloud with a consumer secret. The
 * product number comes from a JVM system property, so the cleanup after each test clears it, stops
 * the cloud and switches back to user 1. Covers copying the product number, confirming a valid
 * secret, opening the learning list through single sign-on, and rejecting a wrong or empty secret.
 */
package kd.sys.ricc.formplugin.training;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import host.training.TrainingCloud;

class ConsumerSecretConfigPluginTest {

    @AfterEach
    void stopCloudAndRestoreTheDefaultUser() {
        TrainingCloud.get().stop();
        new ConsoleSession().run("user 1");
        System.clearProperty("host.license.product.productNo");
    }

    @Test
    void confirmBindsTheEnvironmentCopyGivesTheSerialNumberAndCodeOpensTheLearningList() {
        System.setProperty("host.license.product.productNo", "KD-0001");
        ConsoleSession console = new ConsoleSession();
        // User 1001 is given a cloud account row using the uid the cloud issued for Alice, so the
        // code button later has an account to sign in with.
        console.run("trainingcloud 0", "user 1001");
        String uid = TrainingConsole.find(console.run("trainingcloud account Alice"), "uid (\\S+)");
        console.run("sql INSERT INTO t_ricc_cloudaccount (fid, fuser, fuid) VALUES (1, 1001, '" + uid + "')");
        // The secret must be one the cloud issued for the same product number the dialog reads.
        String secret = TrainingConsole.find(console.run("trainingcloud secret KD-0001"), "secret (\\w+)");

        // The copy button sends the product number to the custom control, and its showSuccessText
        // callback produces the success tip.
        String copy = console.run("open ricc_consumersecret", "click btn_copy", "event customcontrol:showSuccessText {}");
        assertTrue(copy.contains("copyText, [KD-0001, showSuccessText]") && copy.contains("[success] 复制成功。"), copy);

        // A valid secret closes the dialog. The saved configuration uses a fixed id, stores the
        // secret with an {AES} prefix rather than as plain text, and the cloud records the product
        // number.
        String bind = console.run("set secret " + secret, "click btn_confirm");
        assertTrue(bind.contains("[form closed] ricc_consumersecret"), bind);
        String saved = console.run("sql SELECT fid, fsecret, fenvironmentid FROM t_ricc_trainconfig");
        assertTrue(saved.contains("2149986466523230208 | {AES}") && !saved.contains(secret), saved);
        assertTrue(console.run("trainingcloud show").contains("\"productNo\":\"KD-0001\""));

        // The code button opens the cloud's SSO login with an auth code and a redirect to the
        // learning list.
        String code = console.run("open ricc_consumersecret", "click btn_code");
        assertTrue(code.contains("[open url] " + TrainingCloud.get().baseUrl() + "/sso/login?auth_code="), code);
        assertTrue(code.contains("redirect_url=") && code.contains("learnList"), code);
    }

    @Test
    void wrongSecretShowsTheCloudMessageAndSavesNothingAndEmptySecretSendsNothing() {
        ConsoleSession console = new ConsoleSession();
        console.run("trainingcloud 0");
        // A secret the cloud never issued shows the cloud's error. An empty secret sends nothing,
        // so no error appears and the dialog stays open; in both cases no configuration is saved.
        String wrong = console.run("open ricc_consumersecret", "set secret not-issued", "click btn_confirm");
        assertTrue(wrong.contains("[error] invalid secret"), wrong);
        String empty = console.run("set secret null", "click btn_confirm");
        assertFalse(empty.contains("[error]") || empty.contains("[form closed]"), empty);
        assertTrue(console.run("sql SELECT fid FROM t_ricc_trainconfig").contains("(0 rows)"));
    }
}
