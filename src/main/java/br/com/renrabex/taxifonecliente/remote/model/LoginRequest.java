/*
 * Builds the parameters for the account request chosen by action: login, registration, migration
 * or an update of the user's data. Callers set the action to one of the ACTION_* constants and
 * fill the fields through setters, then getParams copies them into the parent's map. Core fields
 * are always sent, even when null. The new password, the Facebook id and the notification token
 * are added only when non-empty.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.Map;

public class LoginRequest extends AndroidRequest {

    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_REGISTRY = "registry";
    public static final String ACTION_MIGRATE = "migrate";

    /**
     * Atualização dos dados do usuário
     */
    public static final String ACTION_UPDATE = "update";


    /**
     * Values meant for the gender field; setGender accepts any string, so these values are not
     * enforced.
     */
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    /**
     * Ação da requisição, uma das constantes ACTION_*
     */
    private String action;

    /**
     * Reads most fields through getters, but reads gender and password directly, so overriding
     * getGender or getPassword would not change what is sent.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = super.getParams();

        params.put("action", getAction());
        params.put("companyid", getCompanyid());
        params.put("re", getRe());
        params.put("name", getName());
        params.put("gender", gender);
        params.put("mobile", getMobile());
        params.put("email", getEmail());
        params.put("cpf", getCpf());
        // password goes in even when null or empty, while new_pswrd below is added only when a new
        // password was set.
        params.put("password", password);

        if (newPassword != null && !newPassword.isEmpty()) {
            params.put("new_pswrd", this.newPassword);
        }

        // fcbkid is the same key CheckAuthRequest uses for the Facebook id; empty ids are left
        // out.
        if (facebookUserId != null && !facebookUserId.isEmpty()) {
            params.put("fcbkid", this.facebookUserId);
        }

        // The notification_token key is left out when isNullOrEmpty reports the token as null or
        // empty.
        if (!StringUtils.isNullOrEmpty(notificationToken)) {
            params.put("notification_token", notificationToken);
        }

        return params;
    }

    public String getAction() {
        return action;
    }

    /**
     * Nothing checks the value against the ACTION_* constants; whatever string is set is sent as
     * "action".
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * O código da empresa
     */
    private String companyid;

    /**
     * A matrícula ou id da app na empresa
     */
    private String re;

    private String name;

    private String mobile;

    private String email;

    /**
     * O cpf do cliente
     */
    private String cpf;

    /**
     * A senha
     */
    private String password;

    /**
     * Lista de empresas serializada
     */
    private String empresasSerializadas;

    /**
     * A nova senha, enviada apenas quando preenchida
     */
    private String newPassword;

    /**
     * Identificador do usuário no facebook
     */
    private String facebookUserId;

    /**
     * Genero do usuário
     */
    private String gender;

    /**
     * Token de notificação do aparelho
     */
    private String notificationToken;

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getRe() {
        return re;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmpresasSerializadas() {
        return empresasSerializadas;
    }

    public void setEmpresasSerializadas(String empresasSerializadas) {
        this.empresasSerializadas = empresasSerializadas;
    }

    public String getNewPassword() {
        return newPassword;
    }

    /**
     * An empty string here means no new password, and getParams then omits new_pswrd.
     */
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }
}
