package com.calvovia.ufm.handlers;

import com.calvovia.ufm.action.objects.MQReceiveObject;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads back, on the receiving side, where MQPutFile says a received file goes and which job it
 * asks for: from the message properties UFM_Directory / UFM_FileName / UFM_Excute (feedback flag
 * 0x110010), from the &lt;UFM_Msg&gt; XML header at the start of the body whose length is in
 * CorrelId bytes 0..3 (0x110004), or from the identity context (directory in the accounting
 * token, file name in the application identity data, job name in the CorrelId). Tokens in the
 * values are replaced with the receive action's properties.
 */
public class RemoteValuesInMsg
{
    private String  directory   = "";
    private String  fileName    = "";
    private String  jobXmlFile  = null;
    private int     xmlDataLength = 0;

    public RemoteValuesInMsg()
    {
    }

    public void processValues(MQReceiveObject ro, MQMessage msg, int msgCounter, Hashtable<String, String> properties)
        throws IOException, JDOMException
    {
        int feedback = msg.feedback;
        // Checked in this order: message properties, then the XML header, else the identity
        // context.
        if ((feedback & 0x110010) == 0x110010)
        {
            // A missing property gives null; a null file name falls back below.
            this.directory = property(msg, "UFM_Directory");
            this.fileName = property(msg, "UFM_FileName");
            this.jobXmlFile = property(msg, "UFM_Excute");
        }
        else if ((feedback & 0x110004) == 0x110004)
        {
            byte[] c = msg.correlationId;
            // Big-endian length from CorrelId bytes 0..3, e.g. 00 00 01 2C gives 300. Reading
            // exactly that many bytes leaves the body positioned at the file data.
            this.xmlDataLength = ((c[0] & 0xff) << 24) | ((c[1] & 0xff) << 16) | ((c[2] & 0xff) << 8) | (c[3] & 0xff);
            byte[] xml = new byte[this.xmlDataLength];
            msg.readFully(xml);
            Document doc = new SAXBuilder().build(new ByteArrayInputStream(xml));
            Element remote = doc.getRootElement().getChild("Remote");
            this.directory = remote.getChildText("Directory");
            this.fileName = remote.getChildText("File");
            if (remote.getChild("Execute") != null)
            {
                this.jobXmlFile = remote.getChild("Execute").getAttributeValue("xmlfile");
            }
        }
        else
        {
            // The application identity is a String; ISO-8859-1 turns each char into one byte for
            // the 32-byte field.
            this.fileName = text(msg.applicationIdData == null ? new byte[0] : msg.applicationIdData.getBytes(StandardCharsets.ISO_8859_1), 32);
            this.directory = text(msg.accountingToken, 32);
            if ((feedback & 0x110002) == 0x110002)
            {
                // ".xml" is always appended, so an empty CorrelId gives ".xml", which isRunJob
                // treats as no job.
                this.jobXmlFile = text(msg.correlationId, 24) + ".xml";
            }
        }
        if (this.fileName == null || "".equals(this.fileName))
        {
            // The counter keeps unnamed files apart, e.g. MQ_Message_3.
            this.fileName = "MQ_Message_" + msgCounter;
        }
        // A null or empty directory becomes the current directory ".".
        this.directory = Tokens.replace(this.directory == null || "".equals(this.directory) ? "." : this.directory, properties);
        this.fileName = Tokens.replace(this.fileName, properties);
        // A null job stays null.
        this.jobXmlFile = Tokens.replace(this.jobXmlFile, properties);
    }

    private static String property(MQMessage msg, String name)
    {
        try
        {
            return msg.getStringProperty(name);
        }
        catch (MQException e)
        {
            return null;
        }
    }

    /** The text of a fixed-length field: up to the first NUL, without the padding blanks. */
    private static String text(byte[] field, int length)
    {
        if (field == null) return "";
        int n = 0;
        while (n < Math.min(length, field.length) && field[n] != 0) n++;
        return new String(field, 0, n, StandardCharsets.ISO_8859_1).trim();
    }

    public String getDirectory()
    {
        return this.directory;
    }

    public String getToPathAndFilename()
    {
        return IO.apendFileToPath(this.directory, this.fileName);
    }

    public int getXmlDataLength()
    {
        return this.xmlDataLength;
    }

    public boolean isRunJob()
    {
        // Null, empty and a bare ".xml" all mean no job.
        return this.jobXmlFile != null && !"".equals(this.jobXmlFile) && !".xml".equals(this.jobXmlFile);
    }

    public String getJobXmlFile()
    {
        return this.jobXmlFile;
    }
}
