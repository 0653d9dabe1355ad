/*
 * Collects IBM MQ client credentials and answers an MQ channel security exit, either from a modal
 * Swing dialog or without showing it. The channel calls securityExit once per exit reason.
 * MQXR_INIT resets state, MQXR_INIT_SEC takes credentials from the channel definition or the
 * connection security parameters and applies the reject lists, and each MQXR_SEC_MSG handles one
 * 'A' or 'C' message. For an 'A' message, credentials come from the filled fields, batch
 * parameters, a saved UserState or the dialog, in that order, and SecurityHandler builds the reply
 * bytes. The fields okPressed, cancelPressed, requestSent and requireQmgrPassword carry the
 * outcome from one exit call to the next.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.Preferences;
import biz.calvovia.mqausx.handlers.Reject;
import biz.calvovia.mqausx.handlers.SecurityExitData;
import biz.calvovia.mqausx.handlers.SecurityHandler;
import biz.calvovia.mqausx.handlers.UserState;
import biz.calvovia.mqausx.mq.MQJavaLevelInfo;
import biz.calvovia.utils.handlers.FileLogger;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQConnectionSecurityParameters;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQXC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This class represents the dialog box in which the user enters their credentials.
 */
public class MQAUSXJ extends JDialog
	implements ActionListener, MQSecurityExit
{
	/**
	 * Put before every line this class writes through FileLogger.
	 */
	private static final String LOG_PREFIX = "MQAUSXJ.java: ";
	private static final String CLASS_NAME = "MQAUSXJ";

	/**
	 * None of these components is created by a field initializer. JDialog's constructor calls
	 * dialogInit(), which builds them before any constructor body here runs.
	 */
	private JTextField		qmgrNameField;
	private JTextField		userIdField;
	private JPasswordField	passwordField;
	private JPasswordField	qmgrPasswordField;
	private JTextField      serverNameField;
	private JCheckBox		saveServerNameBox;
	private JButton			okButton;
	private JButton			cancelButton;
	/**
	 * okPressed means credentials were accepted, whether by OK, a constructor, batch parameters or
	 * a restored UserState. cancelPressed means the user gave up. requestSent means a 'C' message
	 * arrived while credentials were accepted. All three are cleared at MQXR_INIT.
	 */
	private boolean			okPressed 			= false;
	private boolean			cancelPressed 		= false;
	private boolean			requestSent 		= false;
	/**
	 * Passed to every FileLogger call. dialogInit sets both during super(), but this initializer
	 * then runs and resets them to "N" and "MQAUSXJ.log". The no-argument constructor therefore
	 * reads them from Preferences again.
	 */
	private String			logMode  	 	= "N";			//($NON-NLS-1$
	private String			logFileName 	 	= "MQAUSXJ.log"; //($NON-NLS-1$
	/**
	 * Null when there is no data. It is set by the one-string constructor or, on an 'A' message,
	 * from the channel's non-blank securityUserData, and is then handed to checkBatchModeParms().
	 */
	private String			securityExitData	= null;
	/**
	 * Set only by the 0x80 flag in an 'A' security message. Once true it stays true for this
	 * instance, and validInput() then also demands a queue manager password.
	 */
	private boolean			requireQmgrPassword = false;
	private ResourceBundle	messages;

	/**
	 * @param locale the locale to load the messages for
	 */
	private void loadBundle(Locale locale)
	{
		// getBundle throws MissingResourceException if no bundle for this base name can be found,
		// so the dialog would not be built.
		this.messages = ResourceBundle.getBundle("biz.calvovia.mqausx.lang/Lang", locale); //$NON-NLS-1$
	}

	/**
	 * When this body runs, super() has already run dialogInit(), so every field and button exists.
	 * The body reads the log settings and the stored user ID, server name and checkbox, loads
	 * messages, then logs JVM, host and MQ library details. Every other constructor calls this one
	 * first.
	 */
	public MQAUSXJ()
	{
		super();
		Preferences mp = new Preferences();
		synchronized (mp)
		{
			this.logMode  = mp.getLogMode();
			this.logFileName = mp.getLogFile();
			// An empty log file name in the preferences falls back to the path returned by
			// FileLogger.logFilePath for this class and the MQAUSXCLNT_HOME setting.
			if ("".equals(this.logFileName)) //$NON-NLS-1$
			{
				this.logFileName = FileLogger.logFilePath("MQAUSXJ", "MQAUSXCLNT_HOME"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Overwrites the user ID field with the stored value. The password fields are not
			// touched here.
			this.loadPreferences(mp);
		}
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							 	(LOG_PREFIX + "MQAUSXJ() - constructor instantiated - after super().").getBytes()); //$NON-NLS-1$

		loadBundle(Locale.getDefault());
		this.setTitle(this.messages.getString("dialog.authusersecurityexit")); //$NON-NLS-1$
		this.setModal(true);
		this.setResizable(false);
		// The no-argument JDialog constructor gives the dialog Swing's shared hidden frame as
		// owner, so getOwner() here, in dialogInit() and in dialogCleanUp() returns a frame.
		this.setLocationRelativeTo(this.getOwner());

		this.requestSent = false;

		// Any failure while logging host details, such as an unresolvable local host name, is
		// swallowed, so construction always continues.
		try
		{
			FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 	(LOG_PREFIX + "MQAUSXJ() - JVM=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version")).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$			
			FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 	(LOG_PREFIX + "MQAUSXJ() - user.name=" + System.getProperty("user.name") + " : os.name=" + System.getProperty("os.name")).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$			
			FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 	(LOG_PREFIX + "MQAUSXJ() - Current directory=" + System.getProperty("user.dir")).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$

			FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
						 	(LOG_PREFIX + "MQAUSXJ() - hostname=" + InetAddress.getLocalHost().getHostName()  //$NON-NLS-1$
			                + " : hostAddress=" + InetAddress.getLocalHost().getHostAddress()).getBytes()); //$NON-NLS-1$
		}
		catch (UnknownHostException ex) {	}
		catch (Exception ex) {	}

		try
		{
			// Passing false loads the MQ level class without initializing it. The check only
			// decides whether MQJavaLevelInfo can be used. Only ClassNotFoundException is caught
			// here.
			Class.forName("com.ibm.mq.MQJavaLevel", false, ClassLoader.getSystemClassLoader());
			MQJavaLevelInfo mq = new MQJavaLevelInfo();
			FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 	(LOG_PREFIX + "MQAUSXJ() - MQ JAR Version=" + mq.getFirstValue() + " V" + mq.getSecondValue()).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$				
		}
		catch (ClassNotFoundException cnfe) 
		{
			FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 	(LOG_PREFIX + "MQAUSXJ() - MQ is not in the CLASSPATH."  ).getBytes()); //$NON-NLS-1$				
		}
	}

	/**
	 * Null or blank data leaves securityExitData null. Other data is stored trimmed. The log line
	 * runs the untrimmed argument through SecurityExitData.maskPasswords.
	 */
	public MQAUSXJ(String securityData)
	{
		this();
		if ( (securityData != null) && (!"".equals(securityData.trim())) ) //$NON-NLS-1$
		{
			this.securityExitData = securityData.trim();
		}
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							 (LOG_PREFIX + "MQAUSXJ(d) - constructor instantiated - this.securityExitData='" +  //$NON-NLS-1$
                                SecurityExitData.maskPasswords(securityData) + "'").getBytes()); //$NON-NLS-1$
	}

	/**
	 * Non-blank arguments are put into the fields trimmed. okPressed is set when both fields end
	 * up non-empty, and the user ID may come from the stored preferences. For example, a null
	 * userId, a stored user "u1" and a password "pw" still set it. MQXR_INIT clears okPressed
	 * again, but the filled fields let validInput() pass later, so no dialog is shown unless a
	 * queue manager password is demanded.
	 */
	public MQAUSXJ(String userId, String password)
	{
		this();
		if ( (userId != null) && (!"".equals(userId.trim())) ) //$NON-NLS-1$
		{
			this.userIdField.setText(userId.trim());
		}
		if ( (password != null) && (!"".equals(password.trim())) ) //$NON-NLS-1$
		{
			this.passwordField.setText(password.trim());
		}
		if ( (!"".equals(this.userIdField.getText())) && //$NON-NLS-1$
			 (!"".equals(new String(this.passwordField.getPassword()))) )  //$NON-NLS-1$ 
		{
			this.okPressed = true;
		}
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							 (LOG_PREFIX + "MQAUSXJ(u,p) - constructor instantiated - UserID=" + userId + //$NON-NLS-1$
                                " : this.password Length=" + //$NON-NLS-1$
					(password==null ? "null" : (password.trim().length() + ""))  + ".").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Like the two-argument form, but okPressed needs all three values. setText fills the queue
	 * manager password field even though that field is not editable by the user at this point.
	 */
	public MQAUSXJ(String userId, String password, String qmgrPassword)
	{
		this();
		if ( (userId != null) && (!"".equals(userId.trim())) ) //$NON-NLS-1$
		{
			this.userIdField.setText(userId.trim());
		}
		if ( (password != null) && (!"".equals(password.trim())) ) //$NON-NLS-1$
		{
			this.passwordField.setText(password.trim());
		}
		if ( (qmgrPassword != null) && (!"".equals(qmgrPassword.trim())) ) //$NON-NLS-1$
		{
			this.qmgrPasswordField.setText(qmgrPassword.trim());
		}
		if ( (!"".equals(this.userIdField.getText())) && //$NON-NLS-1$
			 (!"".equals(new String(this.passwordField.getPassword()))) &&  //$NON-NLS-1$
			 (!"".equals(new String(this.qmgrPasswordField.getPassword())))) //$NON-NLS-1$
		{
			this.okPressed = true;
		}
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							 (LOG_PREFIX + "MQAUSXJ(u,p,q) - constructor instantiated - UserID=" + userId + //$NON-NLS-1$
                                " : password Length=" + //$NON-NLS-1$
					(password==null ? "null" : (password.trim().length() + ""))  + " : QMgr password Length=" + //$NON-NLS-1$ //$NON-NLS-2$
					(qmgrPassword==null ? "null" : (qmgrPassword.trim().length() + ""))  + ".").getBytes()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Both helpers change the shared GridBagConstraints in place. Anchor, insets and fill set
	 * before one call carry into the next, which is why dialogInit sets anchor and insets again
	 * before each component.
	 */
	private void addToContent(Component c, GridBagConstraints gbc, int gx, int gy, int w, int h)
	{
	    gbc.gridx = gx;
	    gbc.gridy = gy;
	    gbc.gridwidth = w;
	    gbc.gridheight = h;

	    this.getContentPane().add(c, gbc);
	}

	private void addToPanel(JPanel panel, Component c, GridBagConstraints gbc, int gx, int gy, int w, int h)
	{
	    gbc.gridx = gx;
	    gbc.gridy = gy;
	    gbc.gridwidth = w;
	    gbc.gridheight = h;

	    panel.add(c, gbc);
	}

	/**
	 * Called from JDialog's constructor before this class's field initializers and constructor
	 * body run. It therefore cannot rely on values those set, and the values it stores in
	 * initialized fields are overwritten afterwards.
	 */
	@Override
	protected void dialogInit()
	{
		super.dialogInit();

		Preferences mp = new Preferences();
		synchronized (mp)
		{
			// These reads only matter for the log lines written inside dialogInit. After super()
			// returns, the field initializers reset both values.
			this.logMode  = mp.getLogMode();
			this.logFileName = mp.getLogFile();
			if ("".equals(this.logFileName)) //$NON-NLS-1$
			{
				this.logFileName = FileLogger.logFilePath("MQAUSXJ", "MQAUSXCLNT_HOME"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                			 	"--------------------------------------------------".getBytes()); //$NON-NLS-1$

		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                			 	(LOG_PREFIX + CLASS_NAME + " : 3.5.0.1 : 2022/12/16.").getBytes()); //$NON-NLS-1$

		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 			(LOG_PREFIX + "dialogInit() - instantiated.").getBytes()); //$NON-NLS-1$
		
		// messages is always null here, because dialogInit runs before any constructor body can
		// call loadBundle. The bundle must be loaded before the getString calls below.
		if (this.messages == null)
		{
			loadBundle(Locale.getDefault());
		}
										
		// pack() at the end of this method resizes the dialog to its preferred layout size, which
		// replaces this size.
		this.setSize(360, 340);	
		
	    GridBagConstraints gbc = new GridBagConstraints();
		this.getContentPane().setLayout(new GridBagLayout());

		Dimension okButtonDimension     = new Dimension();
		Dimension cancelButtonDimension = new Dimension();
		
		// An English user.language gets 70x25 and 85x25 buttons. Any other language gets 80x25 and
		// 110x25.
		if ("en".equals(System.getProperty("user.language"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			okButtonDimension.setSize(70, 25);
			cancelButtonDimension.setSize(85, 25);
		}
		else
		{
			okButtonDimension.setSize(80, 25);
			cancelButtonDimension.setSize(110, 25);						
		}

		gbc.anchor 	 = GridBagConstraints.WEST;
		gbc.weightx	 = 0;
		gbc.weighty	 = 0;
		gbc.fill	 = GridBagConstraints.NONE;
		gbc.insets	 = new Insets(0, 0, 0, 0); // top, left, bottom, right
		
		// Inside the user panel, labels sit in column 0 with width 3 and fields in column 3 with
		// width 2, on rows 2 to 5. GridBagLayout gives empty rows and columns no space.
		JPanel user_panel = new JPanel(new GridBagLayout());
        user_panel.setBorder(BorderFactory.createTitledBorder(" " +  this.messages.getString("dialog.title.user_info") + " ")); //$NON-NLS-1$ //$NON-NLS-2$
										
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(0, 10, 0, 10); // top, left, bottom, right

        JLabel userIdLabel = new JLabel(this.messages.getString("dialog.username") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        userIdLabel.setForeground(Color.black);
        this.addToPanel(user_panel, userIdLabel, gbc, 0, 2, 3, 1);
				
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(4, 10, 4, 10); // top, left, bottom, right		
        this.userIdField = new JTextField("", 15); //$NON-NLS-1$
        this.addToPanel(user_panel, this.userIdField, gbc, 3, 2, 2, 1);
        
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(0, 10, 0, 10); // top, left, bottom, right
	    
        JLabel passwordLabel = new JLabel(this.messages.getString("dialog.password") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        passwordLabel.setForeground(Color.black);
        this.addToPanel(user_panel, passwordLabel, gbc, 0, 3, 3, 1);
		                            
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(2, 10, 4, 10); // top, left, bottom, right	      	        
        this.passwordField = new JPasswordField("", 15); //$NON-NLS-1$
        this.addToPanel(user_panel, this.passwordField, gbc, 3, 3, 2, 1);

        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(0, 10, 0, 10); // top, left, bottom, right
        JLabel serverNameLabel = new JLabel(this.messages.getString("dialog.server") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        serverNameLabel.setForeground(Color.black);
        this.addToPanel(user_panel, serverNameLabel, gbc, 0, 4, 3, 1);
        
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(2, 10, 2, 10); // top, left, bottom, right
        this.serverNameField = new JTextField("", 15); //$NON-NLS-1$        
        this.addToPanel(user_panel, this.serverNameField, gbc, 3, 4, 2, 1);
        
        gbc.anchor   = GridBagConstraints.WEST;	        
        this.saveServerNameBox = new JCheckBox(this.messages.getString("dialog.saveservername"));
        gbc.insets  = new Insets(0, 5, 5, 0); // top, left, bottom, right
        this.addToPanel(user_panel, this.saveServerNameBox, gbc, 3, 5, 2, 1);
        
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(0, 0, 0, 0); // top, left, bottom, right 
        // In the content pane, the user panel takes rows 0 to 2, the queue manager panel rows 5 to
        // 6 and the buttons row 9. Only their relative order matters.
        this.addToContent(user_panel, gbc, 0, 0, 5, 3);              

        JPanel qmgr_panel = new JPanel(new GridBagLayout());
        qmgr_panel.setBorder(BorderFactory.createTitledBorder(" " +  this.messages.getString("dialog.title.qmgr_info") + " ")); //$NON-NLS-1$ //$NON-NLS-2$
        
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(0, 10, 0, 10); // top, left, bottom, right

        JLabel qMgrNameLabel = new JLabel(this.messages.getString("dialog.qmgr") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        qMgrNameLabel.setForeground(Color.black);
        this.addToPanel(qmgr_panel, qMgrNameLabel, gbc, 0, 0, 3, 1);
        
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(4, 10, 4, 10); // top, left, bottom, right         
        this.qmgrNameField = new JTextField("", 15); //$NON-NLS-1$
        // The queue manager name is only ever filled in by securityExit, from the channel
        // definition, just before the dialog is shown.
        this.qmgrNameField.setEditable(false);
        this.addToPanel(qmgr_panel, this.qmgrNameField, gbc, 3, 0, 2, 1);

        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(0, 10, 0, 10); // top, left, bottom, right
        JLabel mqPasswordLabel = new JLabel(this.messages.getString("dialog.password") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
        mqPasswordLabel.setForeground(Color.black);
        this.addToPanel(qmgr_panel, mqPasswordLabel, gbc, 0, 1, 3, 1);
    
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(4, 10, 4, 10); // top, left, bottom, right	                
        this.qmgrPasswordField = new JPasswordField("", 15); //$NON-NLS-1$
        // Starts read-only. An 'A' message with flag 0x80 makes it editable, and the next
        // MQXR_INIT makes it read-only again.
        this.qmgrPasswordField.setEditable(false);
        this.addToPanel(qmgr_panel, this.qmgrPasswordField, gbc, 3, 1, 2, 1);
                
        gbc.anchor   = GridBagConstraints.WEST;
		gbc.insets  = new Insets(10, 0, 0, 0); // top, left, bottom, right  
        this.addToContent(qmgr_panel, gbc, 0, 5, 5, 2);           

	    // create button panel
		JPanel button_panel = new JPanel(new GridBagLayout());		

		gbc.anchor 	 = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(0, 0, 0, 0); // top, left, bottom, right 
		
		// create OK button
		this.okButton = new JButton(this.messages.getString("button.ok")); //$NON-NLS-1$
		this.okButton.setToolTipText(this.messages.getString("button.ok")); //$NON-NLS-1$
		this.okButton.setPreferredSize(okButtonDimension);
		this.okButton.addActionListener(this);
		this.addToPanel(button_panel, this.okButton, gbc, 0, 0, 1, 1);				
	    
		gbc.insets  = new Insets(0, 5, 0, 0); // top, left, bottom, right 		
		// create cancel button
		this.cancelButton = new JButton(this.messages.getString("button.cancel")); //$NON-NLS-1$
		this.cancelButton.setToolTipText(this.messages.getString("button.cancel")); //$NON-NLS-1$
		this.cancelButton.setPreferredSize(cancelButtonDimension);
		this.cancelButton.addActionListener(this);
 		this.addToPanel(button_panel, this.cancelButton, gbc, 1, 0, 1, 1);
		    
		gbc.anchor   = GridBagConstraints.EAST;
		gbc.weightx	 = 0;
		gbc.weighty	 = 0;
		gbc.insets  = new Insets(15, 0, 0, 10); // top, left, bottom, right
		gbc.fill	 = GridBagConstraints.NONE;
		this.addToContent(button_panel, gbc, 2, 9, 5, 1);
			  
	    // Escape from any listened component, or Enter on Cancel, cancels the dialog. Enter on a
	    // password field, the server field or OK runs handleOkButton(), which closes the dialog
	    // only if the input is valid. Enter in the user ID field does nothing.
	    KeyAdapter k = new KeyAdapter() 
	    {
	    	@Override
			public void keyTyped(KeyEvent e) 
		    {
		        // getKeyChar() returns a char, and VK_ESCAPE (27) and VK_ENTER (10) match the
		        // escape and newline characters, so these comparisons work on typed keys.
		        if ((e.getKeyChar() == KeyEvent.VK_ESCAPE) ||
		            ((e.getSource() == cancelButton) && (e.getKeyChar() == KeyEvent.VK_ENTER)))
		        {
		        	okPressed     = false;
		        	cancelPressed = true;	
		        	requestSent   = false;
		            dialogCleanUp();
		        }
		        
		        if ((e.getSource() == passwordField)     ||
		            (e.getSource() == qmgrPasswordField) ||
		            (e.getSource() == serverNameField)   ||
		            (e.getSource() == okButton)             )
		        {
		        	if (e.getKeyChar() == KeyEvent.VK_ENTER)
		        	{
		        		handleOkButton();
		        	}		        	
		        }
		  
		    } // end of keyTyped
		    
		}; // end of KeyAdapter

		// Key events go to the component that has focus. The same listener is therefore added to
		// the dialog and to every field and button.
		this.addKeyListener(k);
		this.okButton.addKeyListener(k);
		this.cancelButton.addKeyListener(k);
		this.qmgrNameField.addKeyListener(k);
		this.qmgrPasswordField.addKeyListener(k);
		this.userIdField.addKeyListener(k);
		this.passwordField.addKeyListener(k);
		this.serverNameField.addKeyListener(k);
		
		// Closing the window sets the same flags as Cancel, so securityExit suppresses the channel
		// after show() returns.
		WindowAdapter w = new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{				
				okPressed     = false;
		       	cancelPressed = true;
		       	requestSent   = false;
		        dialogCleanUp();
			}
		};
		this.addWindowListener(w);
		
		this.pack();
		// Blocks input to the owner while the modal dialog is open. dialogCleanUp() re-enables
		// it.
		this.getOwner().setEnabled(false);		
	}
  
	/**
	 * OK clears cancelPressed first, because securityExit only sends credentials when okPressed is
	 * true and cancelPressed is false. Cancel sets the same flags as Escape and closing the
	 * window.
	 */
	public void actionPerformed(ActionEvent ae)
	{	
	    Object src = ae.getSource();
	    
	    if (src == this.okButton)
	    {
	    	this.cancelPressed = false;
	    	this.handleOkButton();
	    }
	    else if (src == this.cancelButton)
	    {
	    	this.okPressed     = false;
	    	this.cancelPressed = true;	
	    	this.requestSent   = false;
	        this.dialogCleanUp();
	    }	    
	}
    	
	/**
	 * Saves preferences and closes the dialog only when validInput() passes. Returns whether the
	 * dialog was closed.
	 */
	private boolean handleOkButton()
	{
		boolean okay = false;
		
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 			(LOG_PREFIX + "handleOkButton() - user pressed OK.").getBytes()); //$NON-NLS-1$

		if (this.validInput())
    	{
    		// Preferences are written only for accepted input. okPressed is set before
    		// dialogCleanUp(), so the flag already reads true when the blocking show() in
    		// securityExit returns.
    		this.savePreferences();
    		okay = true;
    		this.okPressed = true;
    		dialogCleanUp();
    	}
		
		return okay;
	}
	
	/**
	 * Re-enables the owner that dialogInit disabled, then hides and disposes the dialog, which
	 * ends the modal show(). The field objects keep their text after dispose(), and securityExit
	 * reads them afterwards.
	 */
	private void dialogCleanUp()
	{
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
	                					(LOG_PREFIX + "dialogCleanUp() - called.").getBytes()); //$NON-NLS-1$			

		this.getOwner().setEnabled(true);
		this.hide();	
		this.dispose();		
	}
	
	/**
	 * Trimmed user ID and password must both be non-empty. A trimmed queue manager password is
	 * also required when requireQmgrPassword is set. For example, user "a" with password "  "
	 * fails, and with requireQmgrPassword true an empty queue manager password fails even if the
	 * other two are set.
	 */
	private boolean validInput()
	{
		boolean okay = false;

		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                				(LOG_PREFIX + "validInput() - userId='" + this.userIdField.getText() + "'").getBytes()); //$NON-NLS-1$
						
		if ( (!"".equals(this.userIdField.getText().trim())) && //$NON-NLS-1$
			 (!"".equals(new String(this.passwordField.getPassword()).trim())) ) //$NON-NLS-1$
		{
			if (this.requireQmgrPassword)
			{
				if (!"".equals(new String(this.qmgrPasswordField.getPassword()).trim())) //$NON-NLS-1$
				{
					okay = true;
				}				
			}
			else
			{
				okay = true;
			}
		}		
			
		return okay;
	}
	
    /**
     * Copies the stored GUI user ID, server name and save-server-name flag into the components.
     * The first log line shows the user ID before it is overwritten.
     */
    private void loadPreferences(Preferences mp)
    {
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                				(LOG_PREFIX + "loadPref() - userId='" + this.userIdField.getText() + "' : mp.getUserId()=" + mp.getGuiUserId()).getBytes()); //$NON-NLS-1$
						
		this.userIdField.setText(mp.getGuiUserId());        
        this.serverNameField.setText(mp.getGuiServer());
        this.saveServerNameBox.setSelected(mp.isSaveServerName());

        String msg = LOG_PREFIX + "loadPref() - userID=" + this.userIdField.getText() + " - serverName=" + this.serverNameField.getText()  + //$NON-NLS-1$ //$NON-NLS-2$
      	 			 " saveServerName=" +  this.saveServerNameBox.isSelected();
        FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                				 msg.getBytes());                        
    }
    
    /**
     * Stores the current user ID, server name and checkbox state through a new Preferences
     * instance. The server name is stored whether or not the box is checked.
     */
    private void savePreferences()
    {
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                				(LOG_PREFIX + "savePref() - userId='" + this.userIdField.getText().trim() + "'").getBytes()); //$NON-NLS-1$
						
		Preferences mp = new Preferences();
		synchronized (mp)
		{
			mp.setGuiUserId(this.userIdField.getText());
			mp.setGuiServer(this.serverNameField.getText());
			mp.setSaveServerName(this.saveServerNameBox.isSelected());
			mp.savePreferences();
		}
    }
    
	/**
	 * Returns an empty array unless SecurityHandler produces a reply for an 'A' message. Each case
	 * sets channelExitParms.exitResponse, and any case that rejects uses MQXCC_SUPPRESS_FUNCTION.
	 */
	public byte[] securityExit(MQChannelExit channelExitParms, MQChannelDefinition channelDefinition, byte[] agentBuffer)
	{		
    	byte [] replyBuffer = new byte[0];

		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
			 					(LOG_PREFIX + "securityExit() -----> in").getBytes());//$NON-NLS-1$

		switch (channelExitParms.exitReason)
		{			
			case CMQXC.MQXR_INIT:
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - CMQXC.MQXR_INIT").getBytes());//$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - channelName=" + channelDefinition.channelName).getBytes()); //$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 					(LOG_PREFIX + "securityExit() - connectionName=" + channelDefinition.connectionName).getBytes()); //$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
					 					(LOG_PREFIX + "securityExit() - queueManagerName=" + channelDefinition.queueManagerName).getBytes()); //$NON-NLS-1$

				// new String(char[]) never yields null, so only the empty test can be true. Only
				// whether a password is set is logged, never its text.
				String thePassword = new String(this.passwordField.getPassword()); 
				if ( (thePassword == null) || ("".equals(thePassword)) ) //$NON-NLS-1$
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
											(LOG_PREFIX + "securityExit() - MQXR_INIT - no this.password set").getBytes()); //$NON-NLS-1$
				}
				else
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
											(LOG_PREFIX + "securityExit() - MQXR_INIT - YES this.password set").getBytes()); //$NON-NLS-1$
				}

				if (agentBuffer != null)
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							(LOG_PREFIX + "securityExit() - MQXR_INIT - abyte0.length=" + agentBuffer.length).getBytes()); //$NON-NLS-1$
				}
				
				// Each channel start clears the flags. State left over from a previous connection
				// on this instance therefore cannot skip the dialog or demand a password.
				this.okPressed     = false;	
				this.cancelPressed = false;	
				this.requestSent   = false;
				this.requireQmgrPassword = false;
				// Restores the default editability. A previous 'A' message on this instance may
				// have locked the server field and checkbox or unlocked the queue manager
				// password.
				this.qmgrPasswordField.setEditable(false);
				this.serverNameField.setEditable(true);
				this.saveServerNameBox.setEnabled(true);
				
				channelExitParms.exitResponse = CMQXC.MQXCC_OK;
				break;
				
			case CMQXC.MQXR_SEC_MSG:
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - CMQXC.MQXR_SEC_MSG").getBytes());//$NON-NLS-1$
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
						 				(LOG_PREFIX + "securityExit() - queueManagerName=" + channelDefinition.queueManagerName).getBytes()); //$NON-NLS-1$

				if (agentBuffer != null)
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
											(LOG_PREFIX + "securityExit() - received - abyte0.length=" + agentBuffer.length).getBytes()); //$NON-NLS-1$
					
		            FileLogger.logHexDump(this.logMode, 	this.logFileName, true, (LOG_PREFIX + "securityExit() - received - abyte0=>"), agentBuffer);
				}
				else
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							   (LOG_PREFIX + "securityExit() - received - ERROR: abyte0 is null.").getBytes());//$NON-NLS-1$					
				}
				
				// Replaced below from the flag bits in byte 14 of an 'A' message.
				int supportedVersion = 1;
				
				// A message of at least 16 bytes lets the header and the type and flag bytes at
				// offsets 12 and 14 be read without going out of bounds.
				if ( (agentBuffer == null) || 
					 (agentBuffer.length < 16) )
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                   (LOG_PREFIX + "securityExit() - ERROR: unknown security message").getBytes());//$NON-NLS-1$
					
					channelExitParms.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
                    break;
				}
				
				// Bytes 0 to 5 must read "MQAUSX" in ASCII, and byte 12 gives the type. 'A' needs
				// at least 244 bytes, which covers the server name copied from offsets 32 to 219.
				// 'C' needs at least 32. Bytes 6 to 11 and 13 are not checked.
				if ( (agentBuffer[0] != 'M') ||
					 (agentBuffer[1] != 'Q') ||
					 (agentBuffer[2] != 'A') ||
					 (agentBuffer[3] != 'U') ||
					 (agentBuffer[4] != 'S') ||
					 (agentBuffer[5] != 'X') ||
					 !( ((agentBuffer[12] == 'A') && (agentBuffer.length >= 244)) ||
					    ((agentBuffer[12] == 'C') && (agentBuffer.length >= 32)) ) )
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - ERROR: unknown security message").getBytes());//$NON-NLS-1$

					channelExitParms.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
                    break;					
				}
				
				// A 'C' message always answers OK with an empty reply. When credentials were
				// accepted, it marks requestSent and saves them under the trimmed connection name,
				// so a later 'A' message for that connection can restore them.
				if (agentBuffer[12] == 'C')
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - request msg 2").getBytes());//$NON-NLS-1$
					channelExitParms.exitResponse = CMQXC.MQXCC_OK;	
					UserState us = null;
					if (this.okPressed)
					{
						this.requestSent = true;
						us = new UserState(this.logMode, this.logFileName);
						us.saveState(channelDefinition.connectionName.trim(), 
								     this.userIdField.getText().trim(), 
								     new String(this.passwordField.getPassword()),
								     new String(this.qmgrPasswordField.getPassword()));
					}
					break;
				}
				
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							   		(LOG_PREFIX + "securityExit() - received REQUEST_SEC_MSG_1").getBytes());//$NON-NLS-1$

				// 188 bytes starting at offset 32. new String uses the platform charset, and
				// trim() strips spaces and NUL padding, since both are at or below ' '.
				byte[] serverNameBuf = new byte[188];								
				for (int i = 0; i < serverNameBuf.length; i++)
				{
					serverNameBuf[i] = agentBuffer[32 + i];
				}
				
				// The channel's non-blank security user data replaces any value given to the
				// constructor.
				if ( (channelDefinition.securityUserData != null) &&
					 (!"".equals(channelDefinition.securityUserData.trim())) ) //$NON-NLS-1$
				{
					this.securityExitData = channelDefinition.securityUserData.trim();
				}
	            
				boolean saveServerName = false;

				// can we deduce if we should save server name, etc
                if ( (agentBuffer[14] & 0x01) == 0x01 )
                {                	
            		// Flag 0x01 leaves the server field editable. The server name from the message
            		// is used only when the user has not checked save-server-name, so a saved name
            		// wins. The flag is also passed to checkBatchModeParms.
            		saveServerName = true;
            		if (!this.saveServerNameBox.isSelected())
            		{
            			this.serverNameField.setText(new String(serverNameBuf).trim());
					}            		
                }
                else
                {
                	// Without flag 0x01, the server name from the message is forced, the field is
                	// locked and the save box is cleared and disabled.
                	this.serverNameField.setText(new String(serverNameBuf).trim());
                	this.serverNameField.setEditable(false);
                	this.saveServerNameBox.setEnabled(false);
                	this.saveServerNameBox.setSelected(false);                	
                }
                
                // can we deduce if we require a qmgr password
                if ( (agentBuffer[14] & 0x80) == 0x80 )
                {
                	// Stays set until the next MQXR_INIT, and validInput() then also demands the
                	// queue manager password.
                	this.requireQmgrPassword = true;
                	this.qmgrPasswordField.setEditable(true);
				}
                
                // can we deduce the supported client version
                if ( (agentBuffer[14] & 0x08) == 0x08 )
                {
                	// The highest of these bits wins. Flags 0x0E give 4, 0x06 give 3, 0x02 gives 2
                	// and none give 1. As a full example, flags 0x85 allow saving the server name,
                	// require a queue manager password and give version 3.
                	supportedVersion = 4;
                }
                else if ( (agentBuffer[14] & 0x04) == 0x04 )
                {
                	supportedVersion = 3;
                }
                else if ( (agentBuffer[14] & 0x02) == 0x02 )
                {
                	supportedVersion = 2;
                }
                else
                {
                	supportedVersion = 1;
                }              
				
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							   			(LOG_PREFIX + "securityExit() - supportedVersion=" + supportedVersion +
			                			" : requireQMgrPassword=" + this.requireQmgrPassword).getBytes());//$NON-NLS-1$
				
				// Logs only the password length, read from the field's char array.
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
						 				(LOG_PREFIX + "MQAUSXJsecurityExit() - userID='" + this.userIdField.getText()  + //$NON-NLS-1$
                                            "' : password Length=" + //$NON-NLS-1$
										(this.passwordField==null ? "null" : (this.passwordField.getPassword().length + ""))).getBytes()); //$NON-NLS-1$ //$NON-NLS-2$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                						(LOG_PREFIX + "securityExit() - okPress=" + this.okPressed + " - cancelPress=" + this.cancelPressed).getBytes());

				// With valid credentials already present no dialog is needed. Otherwise batch
				// sources are tried: system properties or security exit data.
				if (!this.validInput())
				{
					// check for batch mode parameters
					this.checkBatchModeParms(this.securityExitData, saveServerName);					
				}
				else
				{
					// Credentials already in the fields, from a constructor or MQXR_INIT_SEC,
					// count as accepted, so the dialog is skipped.
					this.okPressed = true;	
				}
	
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
		 								(LOG_PREFIX + "securityExit() - before show()").getBytes());		
							
				// The dialog path runs only while nothing is decided: no accepted credentials, no
				// cancel, and no 'C' message already handled since MQXR_INIT.
				if ( (!this.okPressed) && 
					 (!this.cancelPressed) &&
					 (!this.requestSent) )
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
	                				(LOG_PREFIX + "securityExit() - pChDef.queueManagerName=" + channelDefinition.queueManagerName +
									 	   " : pChDef.connectionName=" + channelDefinition.connectionName).getBytes());
					
					// check if we have had a state for this connection yet 
	            	UserState us = new UserState(this.logMode, this.logFileName);
	            	// A state saved by an earlier 'C' message for the same trimmed connection name
	            	// supplies all three credentials, and the dialog is not shown.
	            	if (us.restoreState(channelDefinition.connectionName.trim()))
	            	{
	            		this.userIdField.setText(us.getUserId());
	            		this.passwordField.setText(us.getPassword());
	            		this.qmgrPasswordField.setText(us.getQmgrPassword());
	            		this.okPressed     = true;
			    		this.cancelPressed = false;   
	            	}
	            	else
	            	{
	            		this.okPressed     = false;
	    				this.cancelPressed = false;
	    				
	    				// The read-only queue manager name and a title showing the connection name
	    				// are set just before display. This title replaces the localized one set
	    				// in the constructor.
	    				this.qmgrNameField.setText(channelDefinition.queueManagerName.trim());
	    				this.setTitle("MQAUSX: Remote: " + channelDefinition.connectionName.trim()); //$NON-NLS-1$
	    				
	    				// put cursor in the right place
	    		        if (!"".equals(this.userIdField.getText())) //$NON-NLS-1$
	    		        {
	    		        	// Put the cursor in passwordField
	    		        	SwingUtilities.invokeLater(new Runnable() 
	    		            { 
	    		         	   // The modal show() keeps dispatching events, so this queued focus
	    		         	   // request runs once the dialog is open. It is queued only when a
	    		         	   // user ID is already filled in.
	    		         	   public void run() { 
	    		         		  passwordField.requestFocus(); 
	    		         	   } 
	    		            }); 		        	
	    		        }
	    				
	    				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
								(LOG_PREFIX + "securityExit() - before show() - okPress=" + this.okPressed + " - cancelPress=" + this.cancelPressed).getBytes());
	    				// Modal: this returns only after OK, Cancel, Escape or window close has
	    				// run dialogCleanUp().
	    				show(); // this call blocks!!!!					
	    				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
								(LOG_PREFIX + "securityExit() - after show() - 1 - okPress=" + this.okPressed + " - cancelPress=" + this.cancelPressed).getBytes());
	            	}				
				} 
				else // credentials are already known, or the dialog was already handled
				{					
					// on IBM JVMs, re-check the saved user state for this connection
					String vendor = System.getProperty("java.vendor"); //$NON-NLS-1$
					// On a JVM whose vendor starts with "IBM" or "ibm", a saved state for the
					// connection overwrites the fields even when credentials came from a
					// constructor or batch parameters.
					if ( (vendor.startsWith("IBM")) ||  //$NON-NLS-1$
						 (vendor.startsWith("ibm")) )   //$NON-NLS-1$
					{
		            	UserState us = new UserState(this.logMode, this.logFileName);
		            	if (us.restoreState(channelDefinition.connectionName.trim()))
		            	{
		            		this.userIdField.setText(us.getUserId());
		            		this.passwordField.setText(us.getPassword());
		            		this.qmgrPasswordField.setText(us.getQmgrPassword());
		            		this.okPressed     = true;
				    		this.cancelPressed = false;		            			            		
		            		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
									(LOG_PREFIX + "MQAUSXJsecurityExit() after UserState - userID='" + this.userIdField.getText()  + //$NON-NLS-1$
	                                            "' : password Length=" + //$NON-NLS-1$
											(this.passwordField==null ? "null" : (this.passwordField.getPassword().length + ""))).getBytes()); //$NON-NLS-1$
		    				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
		    						(LOG_PREFIX + "securityExit() after UserState - okPress=" + this.okPressed + " - cancelPress=" + this.cancelPressed).getBytes());
		            	}						
					}
					
					// Restored or batch values can still be blank. For example,
					// requireQmgrPassword is true but the stored queue manager password is empty,
					// which leads to MQXCC_SUPPRESS_FUNCTION below.
					if (!this.validInput())
					{
						this.okPressed = false; // force a non-zero exit response
						FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
								(LOG_PREFIX + "securityExit() - validation failed.").getBytes());
					}
				}
				
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							   (LOG_PREFIX + "securityExit() - after show() - 2 - okPress=" + this.okPressed + " - cancelPress=" + this.cancelPressed).getBytes());
								
				// SecurityHandler turns the request and the credentials into an exit response and
				// a reply buffer. Without accepted credentials, the channel is suppressed and the
				// reply stays empty.
				SecurityHandler sh = new SecurityHandler(this.logMode, this.logFileName);
				synchronized (sh)
				{
					if (this.okPressed && !this.cancelPressed)
					{
						FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
											(LOG_PREFIX + "securityExit() - after show() - user pressed OK or Good state").getBytes()); //$NON-NLS-1$				
						// The field text is passed as it stands, not trimmed, together with the
						// version from the flags and whether a queue manager password is required.
						channelExitParms.exitResponse = sh.processSecurityExit(agentBuffer,
																				this.userIdField.getText(),
																				new String(this.passwordField.getPassword()),
																				this.serverNameField.getText(),
																				new String(this.qmgrPasswordField.getPassword()),
																				supportedVersion,
																				this.requireQmgrPassword);				
						replyBuffer = sh.getResponseBuffer();
						
						FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
												(LOG_PREFIX + "securityExit() - responseBuffer.length=" + replyBuffer.length).getBytes()); //$NON-NLS-1$
					}
					else
					{
						FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
											(LOG_PREFIX + "securityExit() - after show() - user pressed CANCEL").getBytes()); //$NON-NLS-1$
		
						channelExitParms.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
					}
					
				}
				break;
				
			case CMQXC.MQXR_SEC_PARMS:
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - CMQXC.MQXR_SEC_PARMS").getBytes());//$NON-NLS-1$

				// Security parameters need no handling here, so the channel simply continues.
				channelExitParms.exitResponse = CMQXC.MQXCC_OK;
				break;
			case CMQXC.MQXR_INIT_SEC:
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
									(LOG_PREFIX + "securityExit() - CMQXC.MQXR_INIT_SEC").getBytes());//$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
						 			(LOG_PREFIX + "securityExit() - connectionName=" + channelDefinition.connectionName).getBytes()); //$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                            		(LOG_PREFIX + "securityExit() - queueManagerName=" + channelDefinition.queueManagerName).getBytes()); //$NON-NLS-1$
				if (agentBuffer != null)
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
                                			(LOG_PREFIX + "securityExit() - MQXR_INIT_SEC - abyte0.length=" + agentBuffer.length).getBytes()); //$NON-NLS-1$
				}
				// Non-blank remote user and password from the channel definition fill the fields
				// first. Non-blank values from the connection security parameters below then
				// override them.
				if ( (channelDefinition.remoteUserId != null) && 				
					 (!"".equals(channelDefinition.remoteUserId.trim())) ) //$NON-NLS-1$
				{
					this.userIdField.setText(channelDefinition.remoteUserId.trim());
				}
				if ( (channelDefinition.remotePassword != null) && 				
					 (!"".equals(channelDefinition.remotePassword.trim())) ) //$NON-NLS-1$
				{
					this.passwordField.setText(channelDefinition.remotePassword.trim());	
				}
				
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
						(LOG_PREFIX + "securityExit() - MQEnvironment.userID: " + MQEnvironment.userID).getBytes());
				// Only MQEnvironment's user ID and the length of its password are logged.
				if (MQEnvironment.password != null)
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							(LOG_PREFIX + "securityExit() - MQEnvironment.password.length(): " + MQEnvironment.password.length()).getBytes());
				}				
				else
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							(LOG_PREFIX + "securityExit() - MQEnvironment.password = null").getBytes());
				}
				
				try
				{
					// Any exception here is logged and the reject checks still run. A null CSP
					// user ID makes trim() throw, so in that case the CSP password is not read
					// either.
					MQConnectionSecurityParameters mqcsp = channelExitParms.getMQCSP();
					if (mqcsp != null)
					{
						FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
							(LOG_PREFIX + "securityExit() - MQConnectionSecurityParameters is not NULL. getCSPUserId()=" + mqcsp.getCSPUserId()).getBytes());					
						if (!"".equals(mqcsp.getCSPUserId().trim()))
						{
							this.userIdField.setText(mqcsp.getCSPUserId().trim());							
						}
						if (!"".equals(mqcsp.getCSPPassword().trim()))
						{
							this.passwordField.setText(mqcsp.getCSPPassword().trim());
						}						
					}					
				}
				catch (Exception ex)
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
						(LOG_PREFIX + "securityExit() - Exception: " + ex.getLocalizedMessage()).getBytes());
				}
				
				// The connection name is checked before the queue manager name. The first match
				// suppresses the channel, and the second check is then skipped.
				if ( Reject.isConnectionNameRejected(channelDefinition.connectionName, this.logMode, this.logFileName) )
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - Stopped by RejectConName").getBytes()); //$NON-NLS-1$

					channelExitParms.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;	
                    break;					
				}
				if (Reject.isQueueManagerNameRejected(channelDefinition.queueManagerName, this.logMode, this.logFileName))
				{
					FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - Stopped by RejectQMgrName").getBytes()); //$NON-NLS-1$
					channelExitParms.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;	
                    break;					
				}
				
				channelExitParms.exitResponse = CMQXC.MQXCC_OK;	
				break;

			case CMQXC.MQXR_TERM:
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - CMQXC.MQXR_TERM - done.").getBytes()); //$NON-NLS-1$
				
				// Without a 'C' message having marked requestSent, the channel ends as cancelled.
				// The next MQXR_INIT clears these flags again.
				if (!this.requestSent)
				{
					this.okPressed     = false;	
			        this.cancelPressed = true;
				}				
				channelExitParms.exitResponse = CMQXC.MQXCC_OK;	
				break;
				
			default:
				// Any other exit reason suppresses the channel.
				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "securityExit() - CMQXC.?OTHER?").getBytes()); //$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
										(LOG_PREFIX + "OTHER: CMQXC.MQXR_?? " + channelExitParms.exitReason).getBytes()); //$NON-NLS-1$

				FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
								(LOG_PREFIX + "ERROR!! - Invoked with unexpected reason!!").getBytes()); //$NON-NLS-1$

				channelExitParms.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;		
		}

		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
	 							(LOG_PREFIX + "securityExit() <----- leaving pCXP.exitResponse = " + channelExitParms.exitResponse).getBytes()); //$NON-NLS-1$

		return replyBuffer;
	}
	
	/**
	 * Runs only when MQAUSX_UID, MQAUSX_FILE or MQAUSX_ENCFILE is set as a system property, or
	 * when the data is non-empty. A property alone lets a null data string reach
	 * parseSecurityUserData. If none applies, the flags are left as they are and the dialog path
	 * follows.
	 */
	private void checkBatchModeParms(String secExitDataParm, boolean saveServerName)
	{
		FileLogger.logBytesLine(this.logMode, 	this.logFileName, true,
		 					 (LOG_PREFIX + "checkForBatchModeParms() - userId='" + this.userIdField.getText() + "'").getBytes());//$NON-NLS-1$				
		
		if (  (System.getProperty("MQAUSX_UID") != null) ||  //$NON-NLS-1$
			  (System.getProperty("MQAUSX_FILE") != null) ||  //$NON-NLS-1$
			  (System.getProperty("MQAUSX_ENCFILE") != null) || //$NON-NLS-1$
			  ( (!"".equals(secExitDataParm)) && (secExitDataParm != null) ) ) //$NON-NLS-1$
		{
			SecurityExitData bmsud = new SecurityExitData(this.logMode, this.logFileName);
			synchronized (bmsud)
			{
				if (bmsud.parseSecurityUserData(secExitDataParm))
				{
					// A successful parse fills the fields and accepts them. The parsed server name
					// is used only when saving server names is allowed and the name is non-empty.
					// A failed parse clears okPressed and requestSent.
					this.userIdField.setText(bmsud.getUserId());
					this.passwordField.setText(bmsud.getPassword());
					if ( (saveServerName) &&	
						 (!"".equals(bmsud.getServerName())) ) //$NON-NLS-1$
					{
						this.serverNameField.setText(bmsud.getServerName());						
					}
					this.qmgrPasswordField.setText(bmsud.getQMgrPassword());
					
					this.okPressed     = true;	
					this.cancelPressed = false;
				}
				else
				{
					this.okPressed   = false;
					this.requestSent = false;
				}
			}
		}
	}
 
    /**
     * Returns the field text untrimmed. It stays readable after the dialog has been disposed.
     */
    public String getUserId()
    {
        return this.userIdField.getText();
    }                

}
