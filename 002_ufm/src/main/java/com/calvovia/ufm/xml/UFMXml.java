/*
 * Parses a workflow XML file with JDOM into the objects the runner uses: a map from ${name}
 * placeholders to values, the status file name, one OnErrorObject and an ordered list of actions.
 * readXMLFile walks the root's children once; Properties, Status and OnError are recognised by
 * name, and every other element goes to readAction, which builds the matching action and recurses
 * into the nested Actions of an MQReceive. Attributes are copied as written, with defaults from
 * attribute and flag, and placeholders are not replaced here. The getters return the live
 * collections, and a second readXMLFile on the same instance adds to them.
 */
package com.calvovia.ufm.xml;

import com.calvovia.ufm.action.objects.CryptoObject;
import com.calvovia.ufm.action.objects.ExecuteObject;
import com.calvovia.ufm.action.objects.MQReceiveObject;
import com.calvovia.ufm.action.objects.MQSendObject;
import com.calvovia.ufm.action.objects.MergeSortObject;
import com.calvovia.ufm.action.objects.MoveObject;
import com.calvovia.ufm.action.objects.OnErrorObject;
import com.calvovia.ufm.action.objects.ReEncodeObject;
import com.calvovia.ufm.action.objects.RemoveDirObject;
import com.calvovia.ufm.action.objects.RemoveItemsObject;
import com.calvovia.ufm.action.objects.RenameObject;
import com.calvovia.ufm.action.objects.SendEmailObject;
import com.calvovia.ufm.action.objects.UFMObject;
import com.calvovia.ufm.mq.objects.MQObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads a workflow XML file (see README): the global properties, the status file, the OnError
 * actions and the actions, in the order written.
 */
public class UFMXml
{
    private Logger                    logger     = Logger.getLogger("UFM");
    /**
     * Keys are stored as "${name}", so a Property named INBOX becomes the key "${INBOX}", ready
     * for a plain text search in attribute values.
     */
    private Hashtable<String, String> properties = new Hashtable<String, String>();
    /**
     * Filled in document order, which is the order the actions later run.
     */
    private ArrayList<UFMObject>      actions    = new ArrayList<UFMObject>();
    private OnErrorObject             onError    = null;
    private String                    statusFile = null;

    public UFMXml()
    {
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    public void readXMLFile(String xmlFilename) throws JDOMException, IOException
    {
        this.logger.info("Reading workflow file " + xmlFilename);
        // A file that is not well-formed XML fails here with a JDOMException, and a file that
        // cannot be read fails with an IOException; nothing has been stored yet at that point.
        Document doc = new SAXBuilder().build(new File(xmlFilename));
        for (Object o : doc.getRootElement().getChildren())
        {
            // JDOM's getChildren returns an untyped list, hence the casts.
            Element e = (Element) o;
            String name = e.getName();
            if ("Properties".equals(name))
            {
                for (Object p : e.getChildren("Property"))
                {
                    Element property = (Element) p;
                    String value = property.getAttributeValue("value");
                    // The value attribute wins over the element text, so both value="x" and a body
                    // of x give x. A later Property with the same name overwrites the earlier one.
                    this.properties.put("${" + property.getAttributeValue("name") + "}",
                                        value != null ? value : property.getText());
                }
            }
            else if ("Status".equals(name))
            {
                this.statusFile = e.getAttributeValue("file");
            }
            else if ("OnError".equals(name))
            {
                // A second OnError element replaces the first; only one is kept.
                this.onError = readOnError(e);
            }
            else
            {
                // Any other element name is taken as an action, so an unknown name ends the whole
                // read with readAction's JDOMException.
                this.actions.add(readAction(e));
            }
        }
    }

    private OnErrorObject readOnError(Element e)
    {
        OnErrorObject oe = new OnErrorObject();
        // Sets the label before the children are read, where readAction sets it only after the
        // action object is complete.
        label(oe, e);
        Element execute = e.getChild("Execute");
        if (execute != null)
        {
            oe.eo = new ExecuteObject();
            label(oe.eo, execute);
            oe.eo.xmlFile = execute.getAttributeValue("xmlfile");
        }
        Element mail = e.getChild("SendEmail");
        if (mail != null)
        {
            SendEmailObject seo = new SendEmailObject();
            label(seo, mail);
            seo.smtpServer = mail.getAttributeValue("smtpserver");
            // A non-numeric smtpport ends the parse with a NumberFormatException rather than a
            // JDOMException.
            seo.smtpPort = Integer.parseInt(attribute(mail, "smtpport", "25"));
            seo.from = mail.getAttributeValue("from");
            seo.subject = attribute(mail, "subject", "");
            for (Object t : mail.getChildren("To"))
            {
                seo.to.add(((Element) t).getTextTrim());
            }
            // A missing Text child gives an empty body, not null.
            seo.text = mail.getChildText("Text") == null ? "" : mail.getChildText("Text");
            // Shares the Hashtable itself, not a copy, so properties read after the OnError
            // element are also seen by the mail action.
            seo.properties = this.properties;
            oe.seo = seo;
        }
        // a SendEmail without a recipient or an Execute without a file is refused here
        oe.checkObject();
        return oe;
    }

    private UFMObject readAction(Element e) throws JDOMException
    {
        String name = e.getName();
        UFMObject action;
        if ("Move".equals(name))
        {
            MoveObject o = new MoveObject();
            o.srcFilename = file(e, "File");
            o.toDir = e.getAttributeValue("todir");
            o.toFile = e.getAttributeValue("tofile");
            o.createDir = flag(e, "createdir");
            action = o;
        }
        else if ("Rename".equals(name))
        {
            RenameObject o = new RenameObject();
            o.srcFilename = file(e, "File");
            o.toFile = e.getAttributeValue("tofile");
            action = o;
        }
        else if ("MergeSort".equals(name))
        {
            MergeSortObject o = new MergeSortObject();
            List<?> files = e.getChildren("File");
            // Without File children srcFilenames keeps the value MergeSortObject starts with.
            if (!files.isEmpty())
            {
                o.srcFilenames = new String[files.size()];
                for (int i = 0; i < files.size(); i++)
                {
                    o.srcFilenames[i] = path((Element) files.get(i));
                }
            }
            o.toDir = e.getAttributeValue("todir");
            o.toFile = e.getAttributeValue("tofile");
            o.column = Integer.parseInt(attribute(e, "column", "1"));
            // Only the first character counts, so order="Descending" gives 'D'. An empty attribute
            // throws StringIndexOutOfBoundsException.
            o.order = attribute(e, "order", "A").charAt(0);
            o.createDir = flag(e, "createdir");
            action = o;
        }
        else if ("ReEncode".equals(name))
        {
            ReEncodeObject o = new ReEncodeObject();
            o.srcFilename = file(e, "File");
            o.toDir = e.getAttributeValue("todir");
            o.toFile = e.getAttributeValue("tofile");
            o.createDir = flag(e, "createdir");
            o.inputEncoding = e.getAttributeValue("inputencoding");
            o.outputEncoding = e.getAttributeValue("outputencoding");
            action = o;
        }
        else if ("RemoveItems".equals(name))
        {
            RemoveItemsObject o = new RemoveItemsObject();
            o.srcFilename = file(e, "File");
            o.itemFilename = file(e, "ItemFile");
            o.toDir = e.getAttributeValue("todir");
            o.toFile = e.getAttributeValue("tofile");
            o.createDir = flag(e, "createdir");
            action = o;
        }
        else if ("RemoveDir".equals(name))
        {
            RemoveDirObject o = new RemoveDirObject();
            o.targetDir = e.getAttributeValue("dir");
            o.removeAll = flag(e, "removeall");
            action = o;
        }
        else if ("MQSend".equals(name))
        {
            MQSendObject o = new MQSendObject();
            connection(o.mqObject, e);
            o.mqObject.disListOfQNames = e.getAttributeValue("distlist");
            o.srcFilename = file(e, "File");
            // Uses the object's own initial value as the default, so an absent remotefile leaves
            // the field as MergeSortObject's sibling classes set it in their constructors.
            o.remoteFilename = attribute(e, "remotefile", o.remoteFilename);
            o.remoteDirectory = e.getAttributeValue("remotedir");
            o.remoteJobXmlFile = e.getAttributeValue("remotejob");
            o.jobXmlFile = e.getAttributeValue("job");
            o.crypto = crypto(e);
            o.format = attribute(e, "format", "N").charAt(0);
            // parseBoolean gives true only for "true" in any case, so persistence="yes" switches
            // persistence off, while an absent attribute keeps it on.
            o.persistence = Boolean.parseBoolean(attribute(e, "persistence", "true").trim());
            o.priority = Integer.parseInt(attribute(e, "priority", "0"));
            // Messages default to CCSID 1208 when the element gives none.
            o.ccsid = Integer.parseInt(attribute(e, "ccsid", "1208"));
            o.usev7prop = flag(e, "usev7prop");
            o.archiveFile = flag(e, "archive");
            o.archiveDirectory = e.getAttributeValue("archivedir");
            o.archiveFileName = e.getAttributeValue("archivefile");
            o.archiveCreateDir = flag(e, "archivecreatedir");
            o.deleteFile = flag(e, "delete");
            o.onErrorFail = Boolean.parseBoolean(attribute(e, "onerrorfail", "true").trim());
            action = o;
        }
        else if ("MQReceive".equals(name))
        {
            MQReceiveObject o = new MQReceiveObject();
            connection(o.mqObject, e);
            o.processType = attribute(e, "processtype", "E").charAt(0);
            o.backOutQName = e.getAttributeValue("backoutqueue");
            o.crypto = crypto(e);
            o.getWithConvert = flag(e, "convert");
            o.createDir = flag(e, "createdir");
            o.append = flag(e, "append");
            o.onErrorFail = Boolean.parseBoolean(attribute(e, "onerrorfail", "true").trim());
            Element nested = e.getChild("Actions");
            if (nested != null)
            {
                o.actionAL = new ArrayList<UFMObject>();
                // Nested elements go through readAction again, so they may be any action,
                // including another MQReceive; Properties or OnError inside Actions are rejected
                // as unknown action elements.
                for (Object n : nested.getChildren())
                {
                    o.actionAL.add(readAction((Element) n));
                }
            }
            action = o;
        }
        else
        {
            // Thrown as a JDOMException, so callers handle an unknown element the same way as
            // malformed XML.
            throw new JDOMException("Unknown action element <" + name + ">");
        }
        // Runs after the branch so that every action kind, including nested ones, gets its names
        // in one place.
        label(action, e);
        return action;
    }

    /** The connection and queue attributes of an MQ action. */
    private static void connection(MQObject m, Element e)
    {
        m.qMgrName = e.getAttributeValue("qmgr");
        m.hostName = e.getAttributeValue("host");
        // Port defaults to 1414 here as well as in MQObject, so an absent port is 1414 either way.
        m.port = Integer.parseInt(attribute(e, "port", "1414"));
        m.channel = e.getAttributeValue("channel");
        m.userID = e.getAttributeValue("userid");
        m.password = e.getAttributeValue("password");
        m.securityExit = e.getAttributeValue("securityexit");
        // A bare exit name, such as MQAUSXJ2EE, gets the fixed package prefix; a name that already
        // contains a dot is taken as a full class name and kept as written.
        if (m.securityExit != null && m.securityExit.indexOf('.') == -1)
        {
            m.securityExit = "biz.calvovia.mqausx." + m.securityExit;
        }
        m.securityExitData = e.getAttributeValue("securityexitdata");
        m.qObject = e.getAttributeValue("queue");
    }

    /** &lt;Crypto passphrase="..." keysize="256"/&gt;, or null when the action has none. */
    private static CryptoObject crypto(Element e)
    {
        Element c = e.getChild("Crypto");
        if (c == null)
        {
            return null;
        }
        CryptoObject crypto = new CryptoObject();
        crypto.passPhrase = c.getAttributeValue("passphrase");
        // keysize defaults to 256 when the Crypto element gives none.
        crypto.keySize = Integer.parseInt(attribute(c, "keysize", "256"));
        return crypto;
    }

    private static void label(UFMObject o, Element e)
    {
        o.actionName = e.getName();
        // Without a label attribute the element name serves as the label, so two unlabelled Move
        // actions share the label "Move".
        o.labelName = attribute(e, "label", e.getName());
    }

    private static String attribute(Element e, String name, String defaultValue)
    {
        String value = e.getAttributeValue(name);
        // Only an absent attribute takes the default; an empty attribute value is returned as "".
        return (value == null) ? defaultValue : value;
    }

    private static boolean flag(Element e, String name)
    {
        // Absent means false, and the value is trimmed first, so " true " counts as true.
        return Boolean.parseBoolean(attribute(e, name, "false").trim());
    }

    /** The path of the first child element of that name, or null. */
    private static String file(Element e, String child)
    {
        Element f = e.getChild(child);
        return (f == null) ? null : path(f);
    }

    /** &lt;File dir="DIR"&gt;NAME&lt;/File&gt; is DIR/NAME; without dir the text is the path. */
    private static String path(Element f)
    {
        String dir = f.getAttributeValue("dir");
        String name = f.getTextTrim();
        if (dir == null)
        {
            return name;
        }
        // Adds a separator only when the directory lacks one: dir "/a" with "b" gives "/a/b", and
        // dir "/a/" gives the same.
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }

    public OnErrorObject getOnError()
    {
        return this.onError;
    }

    public Hashtable<String, String> getProperties()
    {
        return this.properties;
    }

    public String getStatusObject()
    {
        return this.statusFile;
    }

    public ArrayList<UFMObject> getActions()
    {
        return this.actions;
    }
}
