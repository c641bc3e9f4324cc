package venus.spool.common.basic;

import pluto.mail.MailSendingInstanceFactory;

/**
 * Spool tasks (type 7, "SpoolTask") come from the same `<SEND_STATE>_<SEND_TYPE>_<name>` registry
 * that MailSendingInstanceFactory fills from the config.
 */
public class InstanceFactory extends MailSendingInstanceFactory {
}
