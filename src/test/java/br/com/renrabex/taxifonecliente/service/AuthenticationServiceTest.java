/*
 * Checks the password hash helper and whether an account saved under the "account" preference
 * counts as a stored login.
 */
package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {

    @Test
    public void thePasswordHashIsTheSha1HexCutTo20UpperCaseAndEmptyStaysEmpty() {
        // The expected hash is a fixed value for "senha123"; an empty password gives an empty
        // string, not a hash of empty input.
        assertEquals("3D261043A74BA608C887", AuthenticationService.createPasswordHash("senha123"));
        assertEquals("", AuthenticationService.createPasswordHash(""));
    }

    @Test
    public void aSavedAccountCountsOnlyWithItsPassword() {
        AuthenticationService service = new AuthenticationService();
        // Nothing is stored under "account" yet, so this starts out false.
        assertFalse(service.thereAreUserAndPasswordSaved());
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@email.example");
        account.setPassword(AuthenticationService.createPasswordHash("senha123"));
        PreferencesUtils.setObject("account", account);
        assertTrue(service.thereAreUserAndPasswordSaved());
        // The same account written back without a password no longer counts, so the email alone is
        // not enough.
        account.setPassword(null);
        PreferencesUtils.setObject("account", account);
        assertFalse(service.thereAreUserAndPasswordSaved());
    }
}
