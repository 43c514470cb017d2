package fr.veltenia.communication.server;

/**
 * Interface to abstract security validation performed after a communication was open by client
 */
public interface ICommunicationSecurityValidator {

    /**
     * Perform login
     * 
     * @param login
     * @param passwordInSha1
     * @return user UUID if login operation succeed, else null is returned
     */
    String getUserUUidIfLoginOk(String login, String passwordInSha1);

}
