/*
 * Overrides the service layer's request method so that, while the isEnabled switch is on, a fixed
 * set of remote function names is answered with literal XML documents instead of a network
 * request. Every other function, and every function while the switch is off, goes to the parent's
 * attempt-and-retry request. Requests are chosen purely by the function name, and the login branch
 * is further split on the "action" parameter. Three static counters, shared by every instance,
 * carry state between calls. They make "call" alternate between a confirmation question and an
 * accepted ride, and walk "callStatus" through a scripted series of ride states.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import java.util.Map;

/**
 * Subclass that replaces only tryToRequestUrlUpToMaxAttempts; construction and all other behaviour
 * are inherited unchanged from TaxifoneServiceRequest.
 */
public class FakeTaxifoneServiceRequest extends TaxifoneServiceRequest {

    // While false, every request is forwarded to the real server.
    private boolean isEnabled = false;

    /**
     * Passes all four arguments straight to the parent constructor. It adds no per-instance setup
     * because the only instance field starts false and the counters are static.
     */
    public FakeTaxifoneServiceRequest(String companyCode, int timeout, Context context, String version) {
        super(companyCode, timeout, context, version);
    }

    /**
     * Returns the XML text for one remote function call, either from the parent or from a literal
     * string. The service argument is used only when the call is forwarded to the parent. The
     * result is null when a login request carries an action other than "login" or "registry".
     */
    @Override
    protected String tryToRequestUrlUpToMaxAttempts(String service, String phpFunction, Map<String, Object> params) {
        // This early return leaves the static counters untouched. Requests made while disabled
        // therefore neither advance nor reset the scripted sequences, and they resume where they
        // stopped once isEnabled is true again.
        if (!isEnabled)
        {
            String response = super.tryToRequestUrlUpToMaxAttempts(service, phpFunction, params);
            // Logs whatever the parent returned at debug level, null included, so both paths
            // produce the same "resposta" line.
            Log.d(LogUtil.getTag(getClass()), "resposta: " + response);
            return response;
        }
        // Starts as null; every branch below assigns it except a login request whose action
        // matches neither case.
        String response = null;

        // Resets the ride script whenever a different function is requested. "radar" is excluded
        // so that a polling loop mixing radar and callStatus requests keeps advancing. For
        // example, callStatus three times, then radar, then callStatus continues at step 3, while
        // a config request in between would restart it at step 0. phpFunction must be non-null,
        // since equals is called on it here.
        if (!phpFunction.equals("callStatus") && !phpFunction.equals("radar"))
            callStatusConsecutiveCalls = 0;
        // Any function name other than "config" zeroes the config counter, so it only ever holds
        // the length of the current unbroken run of config requests.
        if (!phpFunction.equals("config"))
            configConsecutiveCalls = 0;

        // Dispatch uses exact, case-sensitive String.equals on the function name; a name differing
        // only in case falls through to the parent at the end.
        if (phpFunction.equals("config"))
        {
            // Each function answered locally logs its name and parameters through the parent's
            // toQueryString before answering.
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Incremented before the response is built; a run of three config requests leaves it
            // at 3 until another function name arrives.
            configConsecutiveCalls++;
            // The document mixes pipe-separated lists (payment methods, card brands, chat
            // messages, car types) with JSON arrays carried as element text (favourites, partners,
            // points). Edits must keep each element in its existing form. It reports one ride in
            // progress and three scheduled, which differs from what currentStatus returns.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><particular>1</particular><empresa>1</empresa><show_login_company>1</show_login_company><accessibility>0</accessibility><cpf>0</cpf><agenda>1</agenda><centro_custo>1|1,2</centro_custo><rating>1</rating><cancelar>0</cancelar><quarto>0</quarto><maxbagagens>0</maxbagagens><maxpassageiros>0</maxpassageiros><forma_pgto>Dinheiro|Paypal</forma_pgto><forma_pgto_empresa>Dinheiro|Voucher|Cartao|e-Ticket|Outros</forma_pgto_empresa><bandeiras_ccred>Visa|Mastercard|Amex</bandeiras_ccred><msg_chat_list>Ok|Mensagem longa do disponível para enviar para o motorista|Digitar mensagem</msg_chat_list><image_splash></image_splash><TemPedidoEmAndamento>1</TemPedidoEmAndamento><QtdePedidosAgendados>3</QtdePedidosAgendados><Msg_client></Msg_client><map_type>native</map_type><geocode_key_here>HERE_APP_ID:HERE_APP_CODE</geocode_key_here><geocode_key_try_again>GOOGLE_GEOCODE_API_KEY</geocode_key_try_again><arcondicionado>false</arcondicionado><calcula_valor_corrida>1</calcula_valor_corrida><zoom_default>17</zoom_default><url_menu>https://www.android.com/</url_menu><forcar_informar_cartao>0</forcar_informar_cartao><taxi_especial>Moto-Táxi</taxi_especial><taxi_especial_msg>confima o táxi especial</taxi_especial_msg><paypal_user>PAYPAL_API_USER</paypal_user><paypal_pwd>PAYPAL_API_PASSWORD</paypal_pwd><paypal_signature>PAYPAL_API_SIGNATURE</paypal_signature><paypal_show_banner>0</paypal_show_banner><favoritos>[{\"nome\": \"Favorito (pré-carregado)\", \"logradouro\": \"Rua Exemplo\", \"numero\": \"100\", \"bairro\": \"Barra Funda\", \"cidade\": \"São Paulo\", \"estado\": \"SP\", \"cep\": \"00000-000\", \"latitude\": -23.529895, \"longitude\": -46.663829}]</favoritos><foursquare_client_id>FOURSQUARE_CLIENT_ID_1,FOURSQUARE_CLIENT_ID_2,FOURSQUARE_CLIENT_ID_3,FOURSQUARE_CLIENT_ID_4,FOURSQUARE_CLIENT_ID_5</foursquare_client_id><foursquare_client_secret>FOURSQUARE_CLIENT_SECRET_1,FOURSQUARE_CLIENT_SECRET_2,FOURSQUARE_CLIENT_SECRET_3,FOURSQUARE_CLIENT_SECRET_4,FOURSQUARE_CLIENT_SECRET_5</foursquare_client_secret><call_status_port>8759</call_status_port><login_tab>login</login_tab><fcbk>1</fcbk><parceiros>[{\"nome\": \"Teste 1\", \"telefone\": \"14-5555-6666\", \"cidade\": \"Marília\", \"estado\": \"SP\"},{\"nome\": \"Teste 2\", \"telefone\": \"14-6666-5555\", \"cidade\": \"Bauru\", \"estado\": \"SP\"},{\"nome\": \"Teste 3\", \"telefone\": \"??-5555-6666\", \"cidade\": \"Belo Horizonte\", \"estado\": \"MG\"}]</parceiros><desconto>Desconto Especial</desconto><desconto_default>0</desconto_default><desconto_msg>Confirma o desconto especial?</desconto_msg><desconto_valor>5%</desconto_valor><car_type>A|B</car_type><driver_language>|Inglês|Espanhol</driver_language><radar_ip>203.0.113.10</radar_ip><radar_port>8887</radar_port><radar_timer></radar_timer><promo_code></promo_code><allow_change_address>0</allow_change_address><address_autocomplete>1</address_autocomplete><ask_gender>1</ask_gender><moto_taxi>1</moto_taxi><tarifa_cidade>São Paulo</tarifa_cidade><tarifa_estado>SP</tarifa_estado><tarifa_bandeirada>4.0</tarifa_bandeirada><tarifa_km_b1>2.30</tarifa_km_b1><tarifa_km_b2>3.43</tarifa_km_b2><tarifa_moto_bandeirada>1.0</tarifa_moto_bandeirada><tarifa_moto_km_b1>1.5</tarifa_moto_km_b1><tarifa_moto_km_b2>2.0</tarifa_moto_km_b2><tarifa_fator>1.1</tarifa_fator><tarifa_msg>abc</tarifa_msg><tarifa_bandeira1_inicio>7:00</tarifa_bandeira1_inicio><tarifa_bandeira2_inicio>19:00</tarifa_bandeira2_inicio><tarifa_bandeira1_inicio_sabado></tarifa_bandeira1_inicio_sabado><tarifa_bandeira1_fim_sabado></tarifa_bandeira1_fim_sabado><share_app>Taxifone\nhttps://play.google.com/store/apps/details?id=br.com.renrabex.taxifonecliente</share_app><fixed_price>0</fixed_price><ride_cost>fixed_with_discount</ride_cost><ride_cost_descr_particular>Desc. Particular</ride_cost_descr_particular><ride_cost_descr_company>Desc. Empresa</ride_cost_descr_company><ride_cost_min>6.0</ride_cost_min><ride_cost_min_w_disc>8.0</ride_cost_min_w_disc><straight_line_factor>1.8</straight_line_factor><level_1_name>Nível A</level_1_name><level_2_name>Nível B</level_2_name><level_3_name>Nível C</level_3_name><level_4_name>Nível D</level_4_name><level_5_name>Nível E</level_5_name><points_name>Estações</points_name><points>[{ \"name\": \"Ponto 1\", \"lat\": -23.529919, \"lng\": -46.663746 },{ \"name\": \"Ponto 2\", \"lat\": -23.527145, \"lng\": -46.667243 }]</points><points_img>http://images.example/img/point_0059.png</points_img><ccard_ride_code>cpf</ccard_ride_code><error></error></response>";
        } else
        if (phpFunction.equals("checkAuth"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Always reports success with password_status 1 and a fixed email, whatever
            // credentials were sent.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><password_status>1</password_status><email>cliente@email.example</email></response>";
        } else
        if (phpFunction.equals("setPassword")) {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Reports success with an empty error element regardless of the password supplied.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><error></error></response>";
        } else
        if (phpFunction.equals("login"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // params must contain an "action" entry, because get returning null would make the
            // equals call throw a NullPointerException. The two checks are separate ifs rather
            // than else-if, and an action matching neither leaves response null.
            if (params.get("action").equals("login")) {
                // Corporate login whose empresas element is a JSON-like tree with single-quoted
                // strings: company, level 1, level 2, unit, department, cost centres. The defaults
                // follow one path through that tree. Company 1 and levels 1/1 lead to unit 2,
                // whose department 4 lists cost centres D and E, and the default centre is E.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><pin></pin><name>Cliente Teste</name><email>cliente@email.example</email><companyid>3</companyid><client_code>3089</client_code><mobile>14955556666</mobile><re>1</re><account_type>corporate</account_type><empresas>[{'nome': 'Empresa 1','id': 1,'extra1': 'Extra 1.1','extra1List': ['val 1', 'val 2'],'extra2': 'Extra 1.2','extra2List': null,'niveis1': [{'id': 1, 'nome': 'Nível 1 1', 'niveis2': [{'id': 1, 'nome': 'Nível 2 1', 'unidades': [{'id': 1, 'nome': 'Unidade 1', 'departamentos': [{'id': 1, 'nome': 'Departamento 1', 'centrosDeCusto': ['A', 'B']},{'id': 2, 'nome': 'Departamento 2', 'centrosDeCusto': ['A']}]},{'id': 2, 'nome': 'Unidade 2', 'departamentos': [{'id': 3, 'nome': 'Departamento 3', 'centrosDeCusto': ['C']},{'id': 4, 'nome': 'Departamento 4', 'centrosDeCusto': ['D','E']}]}]}]}]}]</empresas><empresa_id_default>1</empresa_id_default><nivel1_id_default>1</nivel1_id_default><nivel2_id_default>1</nivel2_id_default><unidade_id_default>2</unidade_id_default><departamento_id_default>4</departamento_id_default><centro_custo_default>E</centro_custo_default><paypal_plus_balance></paypal_plus_balance><paypal_plus_remcard></paypal_plus_remcard><error></error></response>";
            }
            if (params.get("action").equals("registry")) {
                // Registration answer with pin 0 and empty re, cpf and companyid, unlike the login
                // answer above.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><pin>0</pin><error></error><mobile>14955556666</mobile><name>Cliente Teste</name><cpf></cpf><email>cliente@email.example</email><re></re><companyid></companyid></response>";
            }
        } else
        if (phpFunction.equals("call"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Alternates on every call request. The first returns status 3 with a sharing question
            // and force_call 1 and sets the counter to 1. The second returns status 1 with ride
            // code 2055 and sets it back to 0, and the third asks again. No other function resets
            // this counter, so an unanswered question leaves the next call request, however much
            // later, on the accepted branch.
            if (callConsecutiveCalls == 0) {
                ++callConsecutiveCalls;
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>3</status><question>Deseja compartilhar a corrida?</question><force_call>1</force_call></response>";
            } else if (callConsecutiveCalls == 1) {
                callConsecutiveCalls = 0;
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><error></error><code>2055</code><obs>Acesse a funcao para acompanhar seu pedido. OBRIGADO!</obs></response>";
            }
        }
        else if (phpFunction.equals("callStatus"))
        {
            // The branch is chosen by the counter value before it is incremented at the end of the
            // branch, so the first request after a reset gets step 0.
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Each consecutive call advances the simulated ride one step.
            if (callStatusConsecutiveCalls == 0 || callStatusConsecutiveCalls == 1)
            {
                // Steps 0 and 1 return the same open ride with empty taxi coordinates and a
                // "locating vehicle" observation, so the first two polls show no vehicle yet.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi></lat_taxi><lng_taxi></lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix></prefix><model></model><phone></phone><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0856 - Servidor Taxifone</coop><obs>Localizando veículo...</obs><code>804</code><Msg_client></Msg_client><ride_status>ABERTA</ride_status><title>Teste 1</title><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
            }
            else if (callStatusConsecutiveCalls == 2)
            {
                // Step 2 assigns vehicle 7702 with taxi coordinates and driver details. It is the
                // only step carrying a price breakdown: 150.00 gross minus 25.00 discount gives
                // the 125.00 total.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.537243</lat_taxi><lng_taxi>-46.645469</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>abc</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ENCAMINHADA</ride_status><title>Teste 2</title><label_status>Teste 1</label_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination><price_gross>150.00</price_gross><price_discount>25.00</price_discount><price_total>125.00</price_total><show_already_embarked>0</show_already_embarked></response>";
            }
            else if (callStatusConsecutiveCalls == 3)
            {
                // Step 3 puts the ride back to ABERTA with empty driver fields and no taxi
                // latitude, simulating a lost assignment before a new one.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi></lat_taxi><lng_taxi>-</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix></prefix><model></model><phone_motorista></phone_motorista><nome_motorista></nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ABERTA</ride_status><title>Teste 3</title><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
            }
            else if (callStatusConsecutiveCalls == 4)
            {
                // Step 4 reassigns the ride to vehicle 7701, placed between its step-2 position
                // and the passenger.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.532513</lat_taxi><lng_taxi>-46.655152</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7701</prefix><model>teste</model><phone_motorista>abc</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ENCAMINHADA</ride_status><title>Teste 3</title><label_status>Teste 2</label_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination><show_already_embarked>0</show_already_embarked></response>";
            }
            else if (callStatusConsecutiveCalls == 5)
            {
                // Step 5 places the taxi within a few hundredths of a thousandth of a degree of
                // the passenger coordinates, i.e. at the pickup point.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.529867</lat_taxi><lng_taxi>-46.663775</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7701</prefix><model>teste</model><phone_motorista>abc</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>ENCAMINHADA</ride_status><title>Teste 3</title><label_status>Teste 3</label_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination><show_already_embarked>0</show_already_embarked></response>";
            }
            else if (callStatusConsecutiveCalls == 6)
            {
                // From step 6 the ride is INICIADA, and the taxi coordinates begin moving from the
                // pickup toward the destination coordinates.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.528858</lat_taxi><lng_taxi>-46.662627</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-95555-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>INICIADA</ride_status><label_status>Teste 4</label_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
            }
            else if (callStatusConsecutiveCalls == 7)
            {
                // Step 7 moves the taxi further south along the same route, still INICIADA.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.603457</lat_taxi><lng_taxi>-46.651138</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-95555-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>INICIADA</ride_status><label_status>Teste 5</label_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
            }
            else if (callStatusConsecutiveCalls == 8)
            {
                // Step 8 is the last moving position before arrival.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.685856</lat_taxi><lng_taxi>-46.607879</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-95555-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>14-5555-0000</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>INICIADA</ride_status><label_status>Teste 6</label_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
            }
            else
            {
                // Reached for every count from 9 upward, since the counter starts at 0 and only
                // rises between resets. The taxi sits exactly on the destination coordinates and
                // the ride status is AVALIAR, and every further poll repeats this response until a
                // reset.
                response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><lat_taxi>-23.746518</lat_taxi><lng_taxi>-46.577719</lng_taxi><lat_passenger>-23.529872</lat_passenger><lng_passenger>-46.663857</lng_passenger><prefix>7702</prefix><model>teste</model><phone_motorista>14-95555-0000</phone_motorista><nome_motorista>Fulano de Tal</nome_motorista><phone_cooperativa>11-5555-6666</phone_cooperativa><nome_cooperativa>Cooperativa Teste</nome_cooperativa><coop>Pedido: 0804 - OS: 260099 - Cooperativa Teste - (11)5555-0000</coop><obs></obs><code>804</code><Msg_client></Msg_client><ride_status>AVALIAR</ride_status><destination>R. Destino Teste, 200 - Centro, São Bernardo do Campo - SP</destination><lat_destination>-23.746518</lat_destination><lng_destination>-46.577719</lng_destination></response>";
            }
            // Incremented after the response is chosen, so the nth consecutive poll uses step n−1.
            // For example, the tenth poll sees count 9 and gets the AVALIAR response.
            callStatusConsecutiveCalls++;
        } else
        if (phpFunction.equals("history"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // A fixed agenda of seven taxi entries, all CANCELADA with empty date_scheduled; the
            // request parameters do not filter it.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><agenda><taxi><status>CANCELADA</status><code>153595</code><date>201510151625</date><date_scheduled></date_scheduled><address>RUA TESTE, 10</address><district>PROFESSOR ANTONIO DA SILVA PENTEADO</district><city>MARILIA</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136329</code><date>201510061534</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136288</code><date>201510061519</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136199</code><date>201510061438</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>136196</code><date>201510061438</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>134632</code><date>201510051857</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi><taxi><status>CANCELADA</status><code>134575</code><date>201510051819</date><date_scheduled></date_scheduled><address>RUA EXEMPLO, 100 - BL 1, AP 1</address><district>BARRA FUNDA</district><city>SAO PAULO</city><state>SP</state></taxi></agenda></response>";
        } else
        if (phpFunction.equals("status"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Details for a single cancelled ride, with an empty price and a percentage discount,
            // returned for any requested code.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><status>CANCELADA</status><taxi_id>7702</taxi_id><model>AAA-1234 / SPIN/BRANCA</model><obs>2015 /</obs><code>7153595</code><date>201510151625</date><date_scheduled></date_scheduled><address>RUA TESTE, 10</address><district>PROFESSOR ANTONIO DA SILVA PENTEADO</district><city>MARILIA</city><state>SP</state><destination>teste</destination><price></price><discount>30%</discount></response>";
        } else
        if (phpFunction.equals("getpaypalplustoken"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Returns an empty token element whatever parameters are sent.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><token></token></response>";
        }
        else if (phpFunction.equals("getpaypalplustoken"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>  <response><token></token></response>";
        }
        else if (phpFunction.equals("currentStatus"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Reports no ride in progress and zero scheduled rides, so code reading these fields
            // from config and from currentStatus receives different values.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?> <response><status>1</status><TemPedidoEmAndamento>0</TemPedidoEmAndamento><QtdePedidosAgendados>0</QtdePedidosAgendados><Msg_client></Msg_client><error></error></response>";
        } else
        if (phpFunction.equals("changeDestination"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Always reports a successful destination change with a fixed message; the requested
            // destination is not checked.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?> <response><status>1</status><error></error><msg>Destino alterado com sucesso!</msg></response>";
        } else
        if (phpFunction.equals("originNonStandard"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Gives the discount as a fixed currency amount, while config gives a percentage, so
            // both discount formats reach the client.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><error></error><msg></msg><desconto>Desconto Especial</desconto><desconto_msg>desconto_msg?</desconto_msg><desconto_valor>R$1.00</desconto_valor><fixed_price>0</fixed_price><ride_cost_descr_particular>Mensagem particular</ride_cost_descr_particular><ride_cost_descr_company>Mensagem empresa</ride_cost_descr_company></response>";
        } else
        if (phpFunction.equals("serversByLocation"))
        {
            Log.d(LogUtil.getTag(getClass()), "requisição fake: " + phpFunction + "?" + toQueryString(params));
            // Returns two-entry comma-separated lists for servers and ports, paired by position.
            response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><response><status>1</status><servers>a,b</servers><ports>a,b</ports></response>";
        } else
        {
            // Names not matched above, including "radar", go to the real server even while
            // enabled. The counter resets at the top of the method have already run for them.
            response = super.tryToRequestUrlUpToMaxAttempts(service, phpFunction, params);
        }
        // Single exit log shared by every branch of the enabled path, including the forwarded one.
        Log.d(LogUtil.getTag(getClass()), "resposta: " + response);

        return response;
    }

    /**
     * Static, so the count is shared by all instances and survives creating new request objects;
     * only this class reads or writes it.
     */
    private static int configConsecutiveCalls = 0;
    /**
     * Holds 0 or 1 and toggles on each call request; shared across instances like the other
     * counters.
     */
    private static int callConsecutiveCalls = 0;
    /**
     * Current step of the callStatus script. It is reset by any function other than callStatus or
     * radar and grows by one per callStatus request.
     */
    private static int callStatusConsecutiveCalls = 0;



}
