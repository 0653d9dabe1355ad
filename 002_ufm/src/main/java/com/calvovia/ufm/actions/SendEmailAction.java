/*
 * Sends one mail per call of doWork, built from a SendEmailObject. When a status queue was given,
 * it also records the send as an UpdateStatus line. The token values are a copy of the object's
 * properties plus the current global error text under ${ERROR_TEXT}. Subject and text are
 * tokenized with these values, and the raw error text is appended after a blank line. A
 * MessagingException is logged as fatal and not rethrown, so the caller goes on and no status line
 * is written.
 */
package com.calvovia.ufm.actions;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.action.objects.SendEmailObject;
import com.calvovia.ufm.handlers.InternalMessageQueue;
import com.calvovia.ufm.handlers.RunJob;
import com.calvovia.ufm.handlers.Tokens;
import com.calvovia.ufm.internal.messages.UpdateStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the mail of a SendEmail action through its SMTP server, with the tokens in subject and
 * text replaced and the last error text added.
 */
public class SendEmailAction
{
    private final SendEmailObject      seo;
    private final InternalMessageQueue queue;

    public SendEmailAction(SendEmailObject seo, InternalMessageQueue queue)
    {
        this.seo = seo;
        this.queue = queue;
    }

    public void doWork()
    {
        // Copying keeps the error-text entry out of the settings object's own map.
        Hashtable<String, String> values = new Hashtable<String, String>(this.seo.properties);
        // A null global error becomes "", so both the token and the trailing "Error: " line still
        // get a value.
        String errorText = (UFM.globalErrorText == null) ? "" : UFM.globalErrorText;
        values.put(RunJob.ERROR_TEXT_TOKEN, errorText);

        Properties props = new Properties();
        props.put("mail.smtp.host", this.seo.smtpServer);
        props.put("mail.smtp.port", String.valueOf(this.seo.smtpPort));
        // Builds a new session from just these two properties on every call.
        Session session = Session.getInstance(props);
        try
        {
            MimeMessage mail = new MimeMessage(session);
            mail.setFrom(new InternetAddress(this.seo.from));
            for (String to : this.seo.to)
            {
                // A malformed address throws here as an AddressException. It is caught below as a
                // MessagingException, and the mail is not sent.
                mail.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            }
            mail.setSubject(Tokens.replace(this.seo.subject, values));
            mail.setText(Tokens.replace(this.seo.text, values) + System.getProperty("line.separator")
                         + System.getProperty("line.separator") + "Error: " + errorText);
            mail.setSentDate(new Date());
            Transport.send(mail);
            UFM.logger.info("Mail sent to " + this.seo.to + " through " + this.seo.smtpServer + ":" + this.seo.smtpPort);
            // The queue is optional. Without it, the send is only logged.
            if (this.queue != null)
            {
                String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                // The record is the timestamp, then 0, then the object's own status line with
                // "SendEmail" passed as its code.
                this.queue.addMessage(new UpdateStatus("0", date + ", 0, " + this.seo.toStringForStatusUpdate("SendEmail")));
            }
        }
        catch (MessagingException e)
        {
            UFM.logger.fatal("MessagingException: SendEmail: " + e.getLocalizedMessage());
        }
    }
}
