/*
 * Tests how AgendaItem reads one ride entry of an XML reply and formats its dates and prices under
 * a pt-BR locale, including empty elements.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class AgendaItemTest {

    private static AgendaItem read(String elements) throws Exception {
        // Persister.read is strict by default, so each element given must map onto an AgendaItem
        // field.
        return new Persister().read(AgendaItem.class, "<taxi>" + elements + "</taxi>");
    }

    @Test
    public void datesAndPricesAreReadFromTheReply() throws Exception {
        AgendaItem scheduled = read("<code>7</code><date>202612181405</date><date_scheduled>202612190730</date_scheduled>"
                + "<price>20.00</price><discount>2</discount><final_price>18,00</final_price>");
        // Dates arrive as year, month, day, hour and minute digits and are shown as day/month/year
        // hour:minute.
        assertEquals("18/12/2026 14:05", scheduled.getDateFormated());
        assertEquals("19/12/2026 07:30", scheduled.getScheduleDateFormated());
        // A comma decimal in final_price is read as 18.0.
        assertEquals(18.0, scheduled.getFinalPrice(), 0);

        AgendaItem now = read("<code>8</code><date>202612181405</date><date_scheduled></date_scheduled><final_price></final_price>");
        // Empty date_scheduled and final_price elements give null.
        assertNull(now.getScheduleDate());
        assertNull(now.getFinalPrice());
    }
}
