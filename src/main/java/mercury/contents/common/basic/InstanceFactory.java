package mercury.contents.common.basic;

import pluto.mail.MailSendingInstanceFactory;

/**
 * Content producers (type 5, "ContentPD") come from the same `<SEND_STATE>_<SEND_TYPE>_<name>`
 * registry that MailSendingInstanceFactory fills from the config.
 */
public class InstanceFactory extends MailSendingInstanceFactory {
}
