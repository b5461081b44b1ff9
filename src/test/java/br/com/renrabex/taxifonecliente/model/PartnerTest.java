/*
 * Tests Partner.partnersByState, which parses a JSON list into a LinkedHashMap from state to
 * partners, keeping states in the order first seen and partners in input order within each state.
 */
package br.com.renrabex.taxifonecliente.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

    @Test
    public void partnersAreGroupedByStateInTheOrderTheyCome() {
        LinkedHashMap<String, List<Partner>> byState = Partner.partnersByState("["
                + "{\"nome\": \"A\", \"telefone\": \"14-1\", \"cidade\": \"Marília\", \"estado\": \"SP\"},"
                + "{\"nome\": \"B\", \"cidade\": \"Belo Horizonte\", \"estado\": \"MG\"},"
                + "{\"nome\": \"C\", \"telefone\": \"14-2\", \"cidade\": \"Bauru\", \"estado\": \"SP\"}]");

        // SP comes first because partner A is in SP, and C joins that same entry after A instead
        // of opening a new one.
        assertEquals(new ArrayList<>(List.of("SP", "MG")), new ArrayList<>(byState.keySet()));
        assertEquals("A", byState.get("SP").get(0).getName());
        assertEquals("Bauru", byState.get("SP").get(1).getCity());
        // A partner without telefone gets a null phone.
        assertEquals(null, byState.get("MG").get(0).getPhone());
    }

    @Test
    public void noPartnersGiveNoStates() {
        // An empty string and an empty JSON array both give an empty map.
        assertTrue(Partner.partnersByState("").isEmpty());
        assertTrue(Partner.partnersByState("[]").isEmpty());
    }
}
