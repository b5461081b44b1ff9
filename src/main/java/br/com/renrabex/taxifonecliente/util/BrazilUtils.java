/*
 * Converts between Brazilian state names and two-letter codes, tests whether a string names a
 * state, and validates CPF numbers by their two check digits. Name matching ignores case, and
 * ignores accents as far as StringUtils.removeAccents normalizes them. Unknown input yields an
 * empty string from the converters and false from the predicates. The three state methods hold the
 * same 27 name/code pairs in separate if-chains, so adding or renaming a state means editing all
 * three. isCPF stands alone and works on digits only.
 */
package br.com.renrabex.taxifonecliente.util;

public class BrazilUtils {

    /**
     * Metodo que retona a sigla do estado dado o nome completo, sem acento
     * */
    public static String stateNameToCode(String stateName){
        // A null name returns the empty string, the same value as an unrecognized name, so callers
        // cannot tell the two apart.
        if(stateName == null)
            return "";

        // Stays empty unless a branch below matches; an unrecognized name such as "Texas" returns
        // "".
        String stateCode = "";
        // The input and every literal below pass through the same removeAccents call, so the
        // comparison runs on one normalized form, and equalsIgnoreCase then drops case: "rio de
        // janeiro" gives "RJ".
        stateName = StringUtils.removeAccents(stateName);

        if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Acre"))){
            stateCode = "AC";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Alagoas"))){
            stateCode = "AL";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Amapá"))){
            stateCode = "AP";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Amazonas"))){
            stateCode = "AM";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Bahia"))){
            stateCode = "BA";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Ceará"))){
            stateCode = "CE";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Distrito Federal"))){
            stateCode = "DF";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Espírito Santo"))){
            stateCode = "ES";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Goiás"))){
            stateCode = "GO";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Maranhão"))){
            // Whole-string equality keeps "Mato Grosso" from matching "Mato Grosso do Sul", so the
            // order of these two branches does not matter.
            stateCode = "MA";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Mato Grosso"))){
            stateCode = "MT";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Mato Grosso do Sul"))){
            stateCode = "MS";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Minas Gerais"))){
            stateCode = "MG";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Pará"))){
            stateCode = "PA";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Paraíba"))){
            stateCode = "PB";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Paraná"))){
            stateCode = "PR";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Pernambuco"))){
            stateCode = "PE";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Piauí"))){
            stateCode = "PI";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Rio de Janeiro"))){
            stateCode = "RJ";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Rio Grande do Norte"))){
            stateCode = "RN";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Rio Grande do Sul"))){
            stateCode = "RS";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Rondônia"))){
            stateCode = "RO";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Roraima"))){
            stateCode = "RR";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Santa Catarina"))){
            stateCode = "SC";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("São Paulo"))){
            stateCode = "SP";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Sergipe"))){
            stateCode = "SE";
        } else if(stateName.equalsIgnoreCase(StringUtils.removeAccents("Tocantins"))) {
            stateCode = "TO";
        }

        return stateCode;
    }

    /**
     * Reverse of stateNameToCode: the code is compared ignoring case, so "sp" gives "São Paulo",
     * and the returned names keep their accents. Because stateNameToCode normalizes its input and
     * its literals with the same call, feeding any name returned here back into it gives the
     * upper-case code again. Null or an unknown code gives "".
     */
    public static String stateCodeToName(String code){

        if(code == null)
            return "";

        // Returned unchanged when no code matches.
        String stateName = "";

        if(code.equalsIgnoreCase("AC")){
            stateName = "Acre";
        } else if(code.equalsIgnoreCase("AL")){
            stateName = "Alagoas";
        } else if(code.equalsIgnoreCase("AP")){
            stateName = "Amapá";
        } else if(code.equalsIgnoreCase("AM")){
            stateName = "Amazonas";
        } else if(code.equalsIgnoreCase("BA")){
            stateName = "Bahia";
        } else if(code.equalsIgnoreCase("CE")){
            stateName = "Ceará";
        } else if(code.equalsIgnoreCase("DF")){
            stateName = "Distrito Federal";
        } else if(code.equalsIgnoreCase("ES")){
            stateName = "Espírito Santo";
        } else if(code.equalsIgnoreCase("GO")){
            stateName = "Goiás";
        } else if(code.equalsIgnoreCase("MA")){
            stateName = "Maranhão";
        } else if(code.equalsIgnoreCase("MT")){
            stateName = "Mato Grosso";
        } else if(code.equalsIgnoreCase("MS")){
            stateName = "Mato Grosso do Sul";
        } else if(code.equalsIgnoreCase("MG")){
            stateName = "Minas Gerais";
        } else if(code.equalsIgnoreCase("PA")){
            stateName = "Pará";
        } else if(code.equalsIgnoreCase("PB")){
            stateName = "Paraíba";
        } else if(code.equalsIgnoreCase("PR")){
            stateName =  "Paraná";
        } else if(code.equalsIgnoreCase("PE")){
            stateName = "Pernambuco";
        } else if(code.equalsIgnoreCase("PI")){
            stateName = "Piauí";
        } else if(code.equalsIgnoreCase("RJ")){
            stateName = "Rio de Janeiro";
        } else if(code.equalsIgnoreCase("RN")){
            stateName = "Rio Grande do Norte";
        } else if(code.equalsIgnoreCase("RS")){
            stateName = "Rio Grande do Sul";
        } else if(code.equalsIgnoreCase("RO")){
            stateName = "Rondônia";
        } else if(code.equalsIgnoreCase("RR")){
            stateName = "Roraima";
        } else if(code.equalsIgnoreCase("SC")){
            stateName = "Santa Catarina";
        } else if(code.equalsIgnoreCase("SP")){
            stateName =  "São Paulo";
        } else if(code.equalsIgnoreCase("SE")){
            stateName = "Sergipe";
        } else if(code.equalsIgnoreCase("TO")){
            stateName = "Tocantins";
        }

        return stateName;
    }

    /**
     * Accepts either a full name or a two-letter code, so "sp", "SP" and "Sao Paulo" all return
     * true; null returns false.
     */
    public static boolean stateExists(String stateNameOrCode){

        if(stateNameOrCode == null)
            return false;

        // Unlike stateNameToCode, the literals below are written without accents and are not
        // passed through removeAccents, so an accented input matches only if removeAccents turns
        // it into exactly these spellings.
        String stateName = StringUtils.removeAccents(stateNameOrCode);

        // Each state appears twice, name then code, covering all 27 pairs of stateCodeToName;
        // codes also pass through removeAccents, which leaves plain letters to compare.
        if(stateName.equalsIgnoreCase("Acre") ||
                stateName.equalsIgnoreCase("AC") ||
                stateName.equalsIgnoreCase("Alagoas") ||
                stateName.equalsIgnoreCase("AL") ||
                stateName.equalsIgnoreCase("Amapa") ||
                stateName.equalsIgnoreCase("AP") ||
                stateName.equalsIgnoreCase("Amazonas") ||
                stateName.equalsIgnoreCase("AM") ||
                stateName.equalsIgnoreCase("Bahia") ||
                stateName.equalsIgnoreCase("BA") ||
                stateName.equalsIgnoreCase("Ceara") ||
                stateName.equalsIgnoreCase("CE") ||
                stateName.equalsIgnoreCase("Distrito Federal") ||
                stateName.equalsIgnoreCase("DF") ||
                stateName.equalsIgnoreCase("Espirito Santo") ||
                stateName.equalsIgnoreCase("ES") ||
                stateName.equalsIgnoreCase("Goias") ||
                stateName.equalsIgnoreCase("GO") ||
                stateName.equalsIgnoreCase("Maranhao") ||
                stateName.equalsIgnoreCase("MA") ||
                stateName.equalsIgnoreCase("Mato Grosso") ||
                stateName.equalsIgnoreCase("MT") ||
                stateName.equalsIgnoreCase("Mato Grosso do Sul") ||
                stateName.equalsIgnoreCase("MS") ||
                stateName.equalsIgnoreCase("Minas Gerais") ||
                stateName.equalsIgnoreCase("MG") ||
                stateName.equalsIgnoreCase("Para") ||
                stateName.equalsIgnoreCase("PA") ||
                stateName.equalsIgnoreCase("Paraiba") ||
                stateName.equalsIgnoreCase("PB") ||
                stateName.equalsIgnoreCase("Parana") ||
                stateName.equalsIgnoreCase("PR") ||
                stateName.equalsIgnoreCase("Pernambuco") ||
                stateName.equalsIgnoreCase("PE") ||
                stateName.equalsIgnoreCase("Piaui") ||
                stateName.equalsIgnoreCase("PI") ||
                stateName.equalsIgnoreCase("Rio de Janeiro") ||
                stateName.equalsIgnoreCase("RJ") ||
                stateName.equalsIgnoreCase("Rio Grande do Norte") ||
                stateName.equalsIgnoreCase("RN") ||
                stateName.equalsIgnoreCase("Rio Grande do Sul") ||
                stateName.equalsIgnoreCase("RS") ||
                stateName.equalsIgnoreCase("Rondonia") ||
                stateName.equalsIgnoreCase("RO") ||
                stateName.equalsIgnoreCase("Roraima") ||
                stateName.equalsIgnoreCase("RR") ||
                stateName.equalsIgnoreCase("Santa Catarina") ||
                stateName.equalsIgnoreCase("SC") ||
                stateName.equalsIgnoreCase("Sao Paulo") ||
                stateName.equalsIgnoreCase("SP") ||
                stateName.equalsIgnoreCase("Sergipe") ||
                stateName.equalsIgnoreCase("SE") ||
                stateName.equalsIgnoreCase("Tocantins") ||
                stateName.equalsIgnoreCase("TO")
                ){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates a CPF given with or without punctuation: "123.456.789-09" is reduced to
     * "12345678909" and accepted. cpf must not be null, since trim runs before any check.
     */
    public static boolean isCPF(String cpf){
        cpf = cpf.trim();
        // Every non-digit is removed, so dots, dashes and inner spaces are ignored before the
        // length test of 11.
        cpf = cpf.replaceAll("\\D", "");

        // considera-se erro CPF's formados por uma sequencia de numeros iguais
        if (cpf.equals("00000000000") ||
                cpf.equals("11111111111") ||
                cpf.equals("22222222222") || cpf.equals("33333333333") ||
                cpf.equals("44444444444") || cpf.equals("55555555555") ||
                cpf.equals("66666666666") || cpf.equals("77777777777") ||
                cpf.equals("88888888888") ||
                cpf.equals("99999999999") || (cpf.length() != 11))
            return(false);

        char dig10, dig11;
        int sm, i, r, num, peso;

        // "try" - protege o codigo para eventuais erros de conversao de tipo (int)
        try {
            // Calculo do 1o. Digito Verificador
            sm = 0;
            // First check digit: the first nine digits are weighted 10 down to 2. For 123456789
            // the sum is 1*10 + 2*9 + 3*8 + 4*7 + 5*6 + 6*5 + 7*4 + 8*3 + 9*2 = 210.
            peso = 10;
            for (i=0; i<9; i++) {
                // converte o i-esimo caractere do CPF em um numero:
                // por exemplo, transforma o caractere '0' no inteiro 0
                // (48 eh a posicao de '0' na tabela ASCII)
                num = (int)(cpf.charAt(i) - 48);
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            // sm % 11 lies in 0..10, so r lies in 1..11, and both 10 and 11 map to '0'. For 210,
            // 210 % 11 = 1 and r = 10, so the first check digit is '0'.
            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig10 = '0';
            else dig10 = (char)(r + 48); // converte no respectivo caractere numerico

            // Calculo do 2o. Digito Verificador
            sm = 0;
            // Second check digit: the first ten digits are weighted 11 down to 2, and the tenth is
            // the one given in the input, not dig10. For 1234567890 the sum is 11 + 20 + 27 + 32 +
            // 35 + 36 + 35 + 32 + 27 + 0 = 255.
            peso = 11;
            for(i=0; i<10; i++) {
                num = (int)(cpf.charAt(i) - 48);
                sm = sm + (num * peso);
                peso = peso - 1;
            }

            // 255 % 11 = 2 and r = 9, so the second digit is '9', and 12345678909 passes the
            // comparison below.
            r = 11 - (sm % 11);
            if ((r == 10) || (r == 11))
                dig11 = '0';
            else dig11 = (char)(r + 48);

            // Verifica se os digitos calculados conferem com os digitos informados.
            if ((dig10 == cpf.charAt(9)) && (dig11 == cpf.charAt(10)))
                return(true);
            else return(false);
        } catch (Exception e) {
            return(false);
        }
    }
}
