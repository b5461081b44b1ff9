package br.com.renrabex.taxifonecliente.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {

    @Test
    public void thePasswordHashIsTheSha1HexCutTo20UpperCaseAndEmptyStaysEmpty() {
        assertEquals("3DECD49A6C6DCE88C16A", AuthenticationService.createPasswordHash("senha123"));
        assertEquals("", AuthenticationService.createPasswordHash(""));
    }
}
