/*
 * Implements an MQ client channel security exit that is also a modal Swing dialog for a user id,
 * password, server name and optional queue manager password. The MQ client calls securityExit once
 * per exit reason. MQXR_INIT clears per-channel state. MQXR_INIT_SEC seeds the fields from the
 * channel definition and the application's credentials, then applies the connection and queue
 * manager reject rules. MQXR_SEC_MSG parses the partner's first request, gathers credentials from
 * the fields, the exit data, a saved UserState or the dialog, and has SecurityHandler build the
 * reply; the second request records accepted credentials. The flags okPressed, cancelled and
 * requestSent are shared by the exit callbacks and the dialog listeners, and they decide whether a
 * reply is built.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.Preferences;
import biz.calvovia.mqausx.handlers.Reject;
import biz.calvovia.mqausx.handlers.SecurityExitData;
import biz.calvovia.mqausx.handlers.SecurityHandler;
import biz.calvovia.mqausx.handlers.UserState;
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
 * Client security exit that prompts the user who requested the
 * connection for a userid and password before accepting or
 * rejecting the connection request.
 */
@SuppressWarnings("restriction")
public class MQAUSXJE6 
	   extends JDialog
implements ActionListener, MQSecurityExit
{
    private static final String LOG_PREFIX = "MQAUSXJE6.java: ";
	/**
	 * Passed with the MQAUSXCLNT_HOME name to FileLogger.logFilePath when the preferences give no
	 * log file.
	 */
	public  static final String PROGRAM_ID = "MQAUSXJE6";

	/**
	 * Read-only display, filled from the channel's queue manager name just before the dialog is
	 * shown.
	 */
	private JTextField       queueManagerField;
	private JTextField       userIdField;
	private JPasswordField   passwordField;
	/**
	 * Editable only after a first request with flag bit 0x80 sets requireQMgrPassword; MQXR_INIT
	 * makes it read-only again.
	 */
	private JPasswordField   queueManagerPasswordField;
	private JTextField       serverField;
	/**
	 * When selected, a server name sent by the partner does not replace the one already in
	 * serverField; savePreferences stores the choice.
	 */
	private JCheckBox        saveServerCheckBox;
	private JButton          okButton;
	private JButton          cancelButton;

	/**
	 * True when the fields hold credentials ready to send. Set by a valid OK, validateInput,
	 * loadCredentials or a restored UserState; cleared on cancel, failed validation and MQXR_INIT.
	 */
	private boolean okPressed       = false;
	/**
	 * Set by Cancel, Escape, closing the window, or MQXR_TERM before any reply was sent; while
	 * true, a first request gets MQXCC_SUPPRESS_FUNCTION.
	 */
	private boolean cancelled       = false;
    /**
     * Set only when the second request arrives with okPressed true; it keeps the dialog from
     * opening and stops MQXR_TERM from marking the attempt cancelled.
     */
    private boolean requestSent     = false;
	/**
	 * These initializers run after super() returns, so they overwrite the values dialogInit set;
	 * the constructor then reads the preferences again.
	 */
	private String  traceFlag       = "N";
	private String  logFile         = "MQAUSXJ.log";
	/**
	 * Trimmed exit data from the one-argument constructor, replaced by a non-blank
	 * mqcd.securityUserData when a first request arrives; null means none, and loadCredentials
	 * parses it.
	 */
	private String  securityExitData = null;
	/**
	 * Set from flag 0x80 of the first request; it makes validateInput demand a queue manager
	 * password and is passed to SecurityHandler.
	 */
	private boolean requireQMgrPassword = false;
	
	public MQAUSXJE6()
	{
	    // JDialog's constructor calls dialogInit, so every component exists once this returns; the
	    // no-argument form gives the dialog a shared hidden owner frame, which dialogInit
	    // disables.
	    super();
		
		Preferences prefs = new Preferences();
		synchronized (prefs) 
		{
			this.traceFlag = prefs.getLogMode();
			this.logFile = prefs.getLogFile();
        	if ("".equals(this.logFile))
	    	{
	    		this.logFile = FileLogger.logFilePath(PROGRAM_ID, "MQAUSXCLNT_HOME");
	    	}
			// Prefills the user id, server and save-server choice from stored preferences; this
			// works only after super() because the fields are created in dialogInit.
			this.loadPreferences(prefs);
		}
		
        FileLogger.logBytes(this.traceFlag, this.logFile, true, "MQAUSXJE6() - constructor instantiated - after super().".getBytes());

		this.setTitle("Authenticate User Security Exit");
		this.setModal(true);
		this.setResizable(false);
		this.setLocationRelativeTo(this.getOwner());
		
		this.requestSent = false;

		// Environment details are logged for tracing; any failure, an unknown local host included,
		// is swallowed so it cannot stop construction.
		try
		{
		    FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6() - JVM=" + System.getProperty("java.vendor") + " " + System.getProperty("java.version")).getBytes());
		    FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6() - user.name=" + System.getProperty("user.name") + " : os.name=" + System.getProperty("os.name")).getBytes());
		    FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6() - Current directory=" + System.getProperty("user.dir")).getBytes());
		    FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6() - hostname=" + InetAddress.getLocalHost().getHostName() + " : hostAddress=" + InetAddress.getLocalHost().getHostAddress()).getBytes());
		}
		catch (UnknownHostException uhe){}
		catch (Exception e) {}	
	}

	public MQAUSXJE6(String securityUserData)
	{
	    this();
	    
	    // Blank or null exit data leaves securityExitData null, so loadCredentials later acts only
	    // if one of its system properties is set.
	    if (securityUserData != null &&
	        !"".equals(securityUserData.trim()))
	    {
	    	this.securityExitData = securityUserData.trim();
	    }
	    
	    FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6(d) - constructor instantiated - securityExitData='" + SecurityExitData.maskPasswords(this.securityExitData) + "'").getBytes());
	}
	
	public MQAUSXJE6(String userId,
			         String password)
	{
	    this();
		
	    if (userId != null &&
		    (! "".equals(userId.trim())))
		{
		    // Values are trimmed; a blank argument leaves the user id loaded from preferences in
		    // place.
		    this.userIdField.setText(userId.trim());
		}

        if (password != null &&
    	    (! "".equals(password.trim())))
    	{
    	    this.passwordField.setText(password.trim());    	    
    	}
        
        // MQXR_INIT clears okPressed again, so what carries into the exchange is the filled
        // fields, which validateInput then accepts on the first request.
        if ((! "".equals(this.userIdField.getText())) &&
    	    (! "".equals(new String(this.passwordField.getPassword()))))
    	{
    	    this.okPressed = true;
    	}
        
        // Only the trimmed password length is logged, never the password; e.g. " abc " logs 3.
        FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6(u,p) - constructor instantiated - UserID=" + userId + " : password Length=" + ((password == null) ? "null" : (password.trim().length() + "")) + ".").getBytes());
	}

	public MQAUSXJE6(String userId,
			         String password,
			         String qmgrPassword)
	{
	    this();
		
	    if (userId != null &&
		    (! "".equals(userId.trim())))
		{
		    this.userIdField.setText(userId.trim());
		}

        if (password != null &&
    	    (! "".equals(password.trim())))
    	{
    	    this.passwordField.setText(password.trim());    	    
    	}
		
        if (qmgrPassword != null &&
    	    (! "".equals(qmgrPassword.trim())))
    	{
    	    this.queueManagerPasswordField.setText(qmgrPassword.trim());    	    
    	}
        
        // All three must be non-empty here, while the exchange itself demands a queue manager
        // password only when the server sets flag 0x80.
        if ((! "".equals(this.userIdField.getText())) &&
    	    (! "".equals(new String(this.passwordField.getPassword()))) &&
    	    (! "".equals(new String(this.queueManagerPasswordField.getPassword()))))
    	{
    	    this.okPressed = true;
    	}
        
        FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6.java: MQAUSXJE6(u,p,q) - constructor instantiated - UserID=" + userId + " : password Length=" + ((password == null) ? "null" : (password.trim().length() + "")) + " : QMgr password Length=" + ((qmgrPassword == null) ? "null" : (qmgrPassword.trim().length() + "")) + ".").getBytes());
	}
	
	/**
	 * Places a component on the content pane at cell (x, y), spanning width by height cells;
	 * anchor, insets and fill come from whatever the caller last set. GridBagLayout copies the
	 * constraints on add, so one object can be reused.
	 */
	private void addComponent(Component component,
	                          GridBagConstraints  gridBagConstraints,
	                          int                 x,
	                          int                 y,
	                          int                 width,
	                          int                 height)
	{
		gridBagConstraints.gridx = x;
		gridBagConstraints.gridy = y;
		gridBagConstraints.gridwidth = width;
		gridBagConstraints.gridheight = height;
		
		this.getContentPane().add(component, gridBagConstraints);
	}

	/**
	 * Same placement as addComponent, but into the given panel's GridBagLayout.
	 */
	private void addComponentToPanel(JPanel panel,
			                         Component  component,
	                                 GridBagConstraints  gridBagConstraints,
	                                 int                 x,
	                                 int                 y,
	                                 int                 width,
	                                 int                 height)
	{
		gridBagConstraints.gridx = x;
		gridBagConstraints.gridy = y;
		gridBagConstraints.gridwidth = width;
		gridBagConstraints.gridheight = height;
		
		panel.add(component, gridBagConstraints);
	}
	
	/* ************************************************************* 
	 * This method is called to initialize and layout the custom 
	 * dialog panel.
	 */
	protected void dialogInit()
	{
		// This runs while the JDialog constructor is still executing, before this class's field
		// initializers, so the preferences read here only serve this method's logging.
		super.dialogInit();
		
		Preferences prefs = new Preferences();
		synchronized (prefs) 
		{
			this.traceFlag = prefs.getLogMode();
			this.logFile = prefs.getLogFile();
        	if ("".equals(this.logFile))
	    	{
	    		this.logFile = FileLogger.logFilePath(PROGRAM_ID, "MQAUSXCLNT_HOME");
	    	}			
		}

	    FileLogger.logBytes(this.traceFlag, this.logFile, true, "--------------------------------------------------".getBytes());
	    FileLogger.logBytes(this.traceFlag, this.logFile, true, "MQAUSXJE6 : 3.5.0.1 : 2022/12/16.".getBytes());
		FileLogger.logBytes(this.traceFlag, this.logFile, true, "dialogInit() - instantiated.".getBytes());
		
		String language = System.getProperty("user.language");
		Dimension buttonDimension = new Dimension();
		Dimension labelDimension = new Dimension();
		// English gets narrower buttons (70x25) than other languages (80x25).
		if ("en".equals(language))
    	{
			buttonDimension.setSize(70, 25);
			labelDimension.setSize(85, 25);
    	}
		else
    	{
			buttonDimension.setSize(80, 25);
			labelDimension.setSize(110, 25);
    	}
		
		this.setSize(360, 340);
		GridBagConstraints gbc = new GridBagConstraints();
		this.getContentPane().setLayout(new GridBagLayout());

		// One constraints object is reused for every component, so each block resets anchor and
		// insets, which would otherwise carry over from the previous placement.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 0, 0);

		JPanel userPanel = new JPanel(new GridBagLayout());
		userPanel.setBorder(BorderFactory.createTitledBorder(" User Information: "));
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 10, 0, 10);	
		JLabel userIdLabel = new JLabel("User Name:");
		userIdLabel.setForeground(Color.black);
		addComponentToPanel(userPanel, userIdLabel, gbc, 0, 2, 3, 1);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(4, 10, 4, 10);	
		this.userIdField = new JTextField("", 15);
		addComponentToPanel(userPanel, this.userIdField, gbc, 3, 2, 2, 1);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 10, 0, 10);	
		JLabel passwordLabel = new JLabel("Password:");
		passwordLabel.setForeground(Color.black);
		addComponentToPanel(userPanel, passwordLabel, gbc, 0, 3, 3, 1);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 10, 4, 10);	
		this.passwordField = new JPasswordField("", 15);
		addComponentToPanel(userPanel, this.passwordField, gbc, 3, 3, 2, 1);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 10, 0, 10);	
		JLabel serverLabel = new JLabel("Server:");
		serverLabel.setForeground(Color.black);
		addComponentToPanel(userPanel, serverLabel, gbc, 0, 4, 3, 1);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 10, 2, 10);	
		this.serverField = new JTextField("", 15);
		addComponentToPanel(userPanel, this.serverField, gbc, 3, 4, 2, 1);
		
		gbc.anchor = GridBagConstraints.WEST;
		this.saveServerCheckBox = new JCheckBox("Save Server Name");
		gbc.insets = new Insets(0, 5, 5, 0);
		addComponentToPanel(userPanel, this.saveServerCheckBox, gbc, 3, 5, 2, 1);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 0);	
		// The user panel takes rows 0 to 2 across five columns; the queue manager panel starts at
		// row 5, and the buttons sit at row 9, column 2, anchored east.
		addComponent(userPanel, gbc, 0, 0, 5, 3);
		
		JPanel qmgrPanel = new JPanel(new GridBagLayout());
		qmgrPanel.setBorder(BorderFactory.createTitledBorder(" Queue Manager Information: "));
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 10, 0, 10);	
		JLabel qmgrNameLabel = new JLabel("Queue Manager:");
		qmgrNameLabel.setForeground(Color.black);
		addComponentToPanel(qmgrPanel, qmgrNameLabel, gbc, 0, 0, 3, 1);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(4, 10, 4, 10);	
		this.queueManagerField = new JTextField("", 15);
		// Display only; securityExit fills it from the channel definition.
		this.queueManagerField.setEditable(false);
		addComponentToPanel(qmgrPanel, this.queueManagerField, gbc, 3, 0, 2, 1);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 10, 0, 10);	
		JLabel qmgrPasswordLabel = new JLabel("Password:");
		qmgrPasswordLabel.setForeground(Color.black);
		addComponentToPanel(qmgrPanel, qmgrPasswordLabel, gbc, 0, 1, 3, 1);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(4, 10, 4, 10);	
		this.queueManagerPasswordField = new JPasswordField("", 15);
		this.queueManagerPasswordField.setEditable(false);
		addComponentToPanel(qmgrPanel, this.queueManagerPasswordField, gbc, 3, 1, 2, 1);

		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 0, 0, 0);	
		addComponent(qmgrPanel, gbc, 0, 5, 5, 2);
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());       
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 0);	

        this.okButton = new JButton("Ok");
        this.okButton.setToolTipText("Ok");        
        this.okButton.setPreferredSize(buttonDimension);
        this.okButton.addActionListener(this);
        addComponentToPanel(buttonPanel, this.okButton, gbc, 0, 0, 1, 1);

        gbc.insets = new Insets(0, 5, 0, 0);	
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setToolTipText("Cancel");        
        this.cancelButton.setPreferredSize(buttonDimension);
        this.cancelButton.addActionListener(this);
        addComponentToPanel(buttonPanel, this.cancelButton, gbc, 1, 0, 1, 1);
        
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.insets = new Insets(15, 0, 0, 10);
        gbc.fill = GridBagConstraints.NONE;
        addComponent(buttonPanel, gbc, 2, 9, 5, 1);
        
        KeyAdapter keyListener = new KeyAdapter()
        {
        	@Override
			public void keyTyped(KeyEvent e)
		    {
		    	// Escape anywhere, or Enter while the Cancel button has focus, cancels exactly
		    	// like the Cancel button.
		    	if (e.getKeyChar() == KeyEvent.VK_ESCAPE ||
		    	    (e.getSource() == cancelButton &&
		    	     e.getKeyChar() == KeyEvent.VK_ENTER))
		    	{
		    		okPressed = false;
		    		cancelled = true;
		    		requestSent = false;
		    		closeDialog();
		    	}
		    	
		    	// On failed validation the dialog simply stays open, because handleOkButton()
		    	// closes it only after valid input.
		    	if ((e.getSource() == passwordField || 
		    		 e.getSource() == queueManagerPasswordField ||
		    		 e.getSource() == serverField ||
		    		 e.getSource() == okButton) &&
		    	    e.getKeyChar() == KeyEvent.VK_ENTER)
		    	{
		    		// Enter in the user id or queue manager name field is not in the list above,
		    		// so it does not submit.
		    		handleOkButton();
		    	}	    	
			}
        };
        
        // add the listeners to the entire dialog
        this.addKeyListener(keyListener);
        // Each component gets the listener because key events go to the focused component, not to
        // the dialog.
        this.okButton.addKeyListener(keyListener);
        this.cancelButton.addKeyListener(keyListener);
        this.queueManagerField.addKeyListener(keyListener);
        this.queueManagerPasswordField.addKeyListener(keyListener);
        this.userIdField.addKeyListener(keyListener);
        this.passwordField.addKeyListener(keyListener);
        this.serverField.addKeyListener(keyListener);
        
        // Closing the window with its frame control counts as Cancel.
        WindowAdapter windowListener = new WindowAdapter() 
        {
            @Override
        	public void windowClosing(WindowEvent e) 
        	{
            	okPressed = false;
            	cancelled = true;
            	requestSent = false;
            	closeDialog();
            }
        };
        this.addWindowListener(windowListener);
        
        
		// pack sizes the dialog to the preferred sizes of its three panels.
		this.pack();	
		
		// The owner stays disabled while the dialog exists; closeDialog enables it again.
		this.getOwner().setEnabled(false);
	}
	
	/* *************************************************************
	 * Called when an action occurs on a button click of the custom 
	 * dialog panel.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == this.okButton)
		{
			 // OK clears any earlier cancel before validating, so a valid OK leaves okPressed true
			 // and cancelled false, the pair securityExit needs before it builds a reply.
			 this.cancelled = false;
			 handleOkButton();
		}
		else if (source == this.cancelButton)
		{
			this.okPressed = false;
			this.cancelled = true;
			this.requestSent = false;
			closeDialog();
		}
	}
	
	/**
	 * On valid input, saves the user id, server and checkbox to preferences, sets okPressed and
	 * closes the dialog, which lets the blocked show() in securityExit return. On invalid input
	 * nothing changes and the dialog stays open.
	 */
	private boolean handleOkButton()
	{
		boolean ok = false;
		
		FileLogger.logBytes(this.traceFlag, this.logFile, true, "handleOkButton() - user pressed OK".getBytes());			
     
		if (validateInput())
		{
		    savePreferences();
		    
			ok = true;
			this.okPressed = true;
			
			// dispose of the custom dialog screen
			closeDialog();			
		}

		return ok;
	}
	
	/**
	 * Re-enables the owner disabled in dialogInit, then hides and disposes the dialog; for a modal
	 * dialog this ends the show() call waiting in securityExit.
	 */
	private void closeDialog()
	{
		FileLogger.logBytes(this.traceFlag, this.logFile, true, "dialogCleanUp() - called".getBytes());
		
		this.getOwner().setEnabled(true);

		this.hide();
		
		this.dispose();
	}
	
	/* *************************************************************
	 * The user id and password are required; the queue manager
	 * password only when the server asks for it.
	 */
	private boolean validateInput()
	{
		boolean ok = false;
		
		// Values are trimmed first, so a password of only spaces counts as empty; e.g. user "bob"
		// with password "  " returns false.
		String userId = this.userIdField.getText().trim();
		if ("".equals(userId) || userId == null)
		{
			ok = false;
		}
		else
		{
			String password = (new String(this.passwordField.getPassword())).trim();
			if ("".equals(password) || password == null)
			{
				ok = false;
			}
			else
			{
				// requireQMgrPassword comes from flag 0x80 of the first request, so before that
				// message only the user id and password are checked.
				if (this.requireQMgrPassword)
				{
					String qmgrPassword = (new String(this.queueManagerPasswordField.getPassword())).trim();
					if ("".equals(qmgrPassword) || qmgrPassword == null)
					{
						ok = false;
					}
					else
					{
						ok = true;
					}					
				}
				else
				{
					ok = true;
				}
			}
		}
		
		return ok;
	}

	/* *************************************************************
	 * Load the dialog settings from the preferences.
	 */
	private void loadPreferences(Preferences prefs)
	{
		// Called from the constructor once dialogInit has built the fields; it also sets traceFlag
		// again from the same preferences.
		String userId = prefs.getGuiUserId();
		String serverName = prefs.getGuiServer();

		this.userIdField.setText(userId);
		this.serverField.setText(serverName);
		this.saveServerCheckBox.setSelected(prefs.isSaveServerName());
		
		this.traceFlag = prefs.getLogMode();
		
		String msg = "loadPref() - userID=" + this.userIdField.getText() + " - serverName=" + this.serverField.getText() + " saveServerName=" + this.saveServerCheckBox.isSelected();
		FileLogger.logBytes(this.traceFlag, this.logFile, true, msg.getBytes());		
	}
	
	/* *************************************************************
	 * Save the dialog settings to the preferences.
	 */
	private void savePreferences()
	{
		// Stores only the user id, server text and save-server choice; no password is passed to
		// the preferences.
		Preferences prefs = new Preferences();
		synchronized (prefs) 
		{
			prefs.setGuiUserId(this.userIdField.getText());
			prefs.setGuiServer(this.serverField.getText());
			prefs.setSaveServerName(this.saveServerCheckBox.isSelected());			
			prefs.savePreferences();
		}		
	}
	
	/**
	 * Always returns a non-null array. It stays empty unless the handler builds a response for a
	 * first request message. MQXCC_OK lets the channel go on and MQXCC_SUPPRESS_FUNCTION ends it.
	 */
	public byte[] securityExit(MQChannelExit pCXP,
	                           MQChannelDefinition mqcd,
	                           byte[] agentBuffer)
	{
		byte[] responseBytes = new byte[0];
		
		FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() -----> in".getBytes());
		
		// The fields and flags of this object carry state from one call to the next for the same
		// channel.
		switch(pCXP.exitReason)
		{
			case CMQXC.MQXR_INIT:
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - CMQXC.MQXR_INIT".getBytes());
			    FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - channelName=" + mqcd.channelName).getBytes());
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - connectionName=" + mqcd.connectionName).getBytes());
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - queueManagerName=" + mqcd.queueManagerName).getBytes());
				
				String password = new String(this.passwordField.getPassword());
				if ((! "".equals(password)) &&
		    	    (password != null))
		    	{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - MQXR_INIT - YES password set".getBytes());
		    	}
				else
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - MQXR_INIT - no password set".getBytes());
				}
				if (agentBuffer != null)
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - MQXR_INIT - abyte0.length=" + agentBuffer.length).getBytes());
				}
				
				// A new channel start clears all dialog state, so an earlier cancel, send or
				// server's flags do not carry over.
				this.okPressed = false;
				this.cancelled = false;
				this.requestSent = false;
				this.requireQMgrPassword = false;
				// Also undoes the editable and enabled changes an earlier first request may have
				// made to the queue manager password, server field and checkbox.
				this.queueManagerPasswordField.setEditable(false);
				this.serverField.setEditable(true);
				this.saveServerCheckBox.setEnabled(true);
			    
    			pCXP.exitResponse = CMQXC.MQXCC_OK;
				break;
				
			case CMQXC.MQXR_TERM:
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - CMQXC.MQXR_TERM - done.".getBytes());
				// If no reply reached the second request, the attempt ends recorded as cancelled
				// rather than accepted.
				if (this.requestSent == false)
				{
					this.okPressed = false;
					this.cancelled = true;
				}				
    			pCXP.exitResponse = CMQXC.MQXCC_OK;
				break;

			case CMQXC.MQXR_SEC_MSG:
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - CMQXC.MQXR_SEC_MSG".getBytes());
				
				// agentBuffer to give the security message received from the partner
				if (agentBuffer != null)
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - received - abyte0.length=" + agentBuffer.length).getBytes());
					FileLogger.logHexDump(this.traceFlag, this.logFile, true, "securityExit() - received - abyte0=>", agentBuffer);
				}
				else
				{
					// we did not receive any data from the partner
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - received - ERROR: abyte0 is null.".getBytes());
				}
				
				// ensure we got a proper message
				if ((agentBuffer == null)  ||
					(agentBuffer.length < 16) ||
 				   /* message type != MQAUSX */
 				   (agentBuffer[0] != 'M'  || 
 					agentBuffer[1] != 'Q'  ||
 					agentBuffer[2] != 'A'  ||
 					agentBuffer[3] != 'U'  ||
 					agentBuffer[4] != 'S'  ||
 					agentBuffer[5] != 'X'  ||
 					/* capability level != 'A' or 'C' */
 				    (! ((agentBuffer[12] == 'A' && agentBuffer.length >= 244) || 
 				        (agentBuffer[12] == 'C' && agentBuffer.length >= 32)))
 				   ))
				{
					// Reached when the buffer is null, shorter than 16 bytes, does not start with
					// the ASCII bytes MQAUSX, or byte 12 is neither 'A' with at least 244 bytes
					// nor 'C' with at least 32; e.g. a 20-byte 'C' message fails. The 16-byte
					// minimum is tested first, so bytes 0 to 14 are in range.
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - ERROR: unknown security message".getBytes());
    				pCXP.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
					break;
				}
				
				int supportedVersion;
				
				// determine which message we received
				if (agentBuffer[12] == 'A')
				{
					// received REQUEST_SEC_MSG_1
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - received REQUEST_SEC_MSG_1".getBytes());
				}
				else // must be REQUEST_SEC_MSG_2
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - request msg 2".getBytes());
    				// The second request needs no reply; the exit answers OK and, when credentials
    				// were accepted, records them.
    				pCXP.exitResponse = CMQXC.MQXCC_OK;

    				if (this.okPressed)
    				{
    				    // Marks that credentials went out, so MQXR_TERM will not flag a cancel and
    				    // the dialog stays closed.
    				    this.requestSent = true;
    				    
    				    // Saved under the trimmed connection name, the same key restoreState looks
    				    // up on later first requests.
    				    UserState userState = new UserState(this.traceFlag, this.logFile);
    					userState.saveState(mqcd.connectionName.trim(), 
    					                    this.userIdField.getText().trim(), 
    							            new String(this.passwordField.getPassword()),
    							            new String(this.queueManagerPasswordField.getPassword()));
    				}
					
					break;
				}
				
				// Bytes 32 to 219 (188 bytes) hold the partner's server name; the 244-byte minimum
				// for 'A' messages keeps the copy in range. trim drops trailing NUL or space
				// padding, since both are at or below U+0020.
				byte[] serverNameBytes = new byte[188];
				for (int i = 0; i < 188; i++)
				{
					serverNameBytes[i] = agentBuffer[32 + i];
				}
				
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - mqchanneldefinition.securityUserData=" + SecurityExitData.maskPasswords(mqcd.securityUserData) + "***").getBytes());
				
				// Exit data configured on the channel replaces the constructor's value; blank
				// channel data keeps it.
				if (mqcd.securityUserData != null &&
				    (! "".equals(mqcd.securityUserData.trim())))
				{
					securityExitData = mqcd.securityUserData.trim();
				}
				
				// get the configuration flags
				boolean serverNameFlow = false;
				// Byte 14 holds flags: 0x01 turns on serverNameFlow, 0x80 requires a queue manager
				// password, and 0x08, 0x04, 0x02 give the version. E.g. 0x85 sets serverNameFlow
				// and requireQMgrPassword and yields version 3, since 0x08 is clear and 0x04 is
				// set.
				if ((agentBuffer[14] & 0x01) == 0x01)
				{
					/* this server instance HAS a server name defined */
					serverNameFlow = true;
					// A server name kept by the selected checkbox wins over the partner's;
					// otherwise the partner's name is shown.
					if (! this.saveServerCheckBox.isSelected())
					{
						/* default to the server name that is defined */
						this.serverField.setText((new String(serverNameBytes)).trim());
					}
				}
				else
				{
					/* this server instance does NOT have a server name defined */
					this.serverField.setText((new String(serverNameBytes)).trim());
					// Without flag 0x01 the partner's server name is forced, and the user can
					// neither change nor save it.
					this.serverField.setEditable(false);
					this.saveServerCheckBox.setEnabled(false);
					this.saveServerCheckBox.setSelected(false);
				}
				if ((agentBuffer[14] & 0x80) == 0x80)
				{
					/* this server instance HAS a queue manager password defined */
					this.requireQMgrPassword = true;
					this.queueManagerPasswordField.setEditable(true);
				}

				// No version bit means version 1; bits are tested from highest down, so 0x0A gives
				// 4.
				supportedVersion = 1;
				if ((agentBuffer[14] & 0x08) == 0x08)
				{
					supportedVersion = 4;
				}
				else if ((agentBuffer[14] & 0x04) == 0x04)
				{
					supportedVersion = 3;
				}
				else if ((agentBuffer[14] & 0x02) == 0x02)
				{
					supportedVersion = 2;
				}
				
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("MQAUSXJE6.java: securityExit() - supportedVersion=" + supportedVersion + " : requireQMgrPassword=" + this.requireQMgrPassword).getBytes());				
				
				// if the user already put in valid data, don't bother them for it again.
				if (validateInput())
			  	{
			  	    this.okPressed = true;
			  	}
				else
				{
					/* look for credentials in the security exit data */
					loadCredentials(this.securityExitData, serverNameFlow);
				}
				
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - before show()".getBytes());
				
				// The dialog path runs only when no credentials are ready and nothing was
				// cancelled or sent; otherwise the else branch checks the fields again.
				if (! this.okPressed &&
				    ! this.cancelled &&
				    ! this.requestSent)
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - mqchanneldefinition.queueManagerName=" + mqcd.queueManagerName + " : mqchanneldefinition.connectionName" + mqcd.connectionName).getBytes());

					UserState userState = new UserState(this.traceFlag, this.logFile);
					// Credentials saved after an earlier exchange with the same trimmed connection
					// name are reused without showing the dialog.
					if (userState.restoreState(mqcd.connectionName.trim()))
					{
					    this.userIdField.setText(userState.getUserId());
					    this.passwordField.setText(userState.getPassword());
					    this.queueManagerPasswordField.setText(userState.getQmgrPassword());
					    
					    this.okPressed = true;
					    this.cancelled = false;
					}
					else
					{				
						// default to the name of the queue manager that the client is going to connect to
						this.queueManagerField.setText(mqcd.queueManagerName.trim());
						setTitle("MQAUSX: Remote: " + mqcd.connectionName.trim());
	
						// With a user id already present, focus goes to the password field;
						// invokeLater queues the request on the event thread so it runs once the
						// modal dialog is up.
						if (! "".equals(this.userIdField.getText()))
						{		    
							SwingUtilities.invokeLater(new Runnable()
				            {
								public void run()
								{
									passwordField.requestFocus();
								};
							});
						}
	
						// Blocks until closeDialog disposes the modal dialog after a valid OK,
						// Cancel, Escape or the window close control; the flags then tell which.
						show();
						
						FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - after show()".getBytes());
					}
				}
				else
				{
					// Credentials from the fields, the constructor or loadCredentials are checked
					// again, the queue manager password included when flag 0x80 was set.
					if (!validateInput())
					{
						this.okPressed = false;
						FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - validation failed.".getBytes());						
					}
				}
					
				// SecurityHandler builds the reply from the field values, the version and
				// requireQMgrPassword; its response buffer becomes the return value.
				SecurityHandler securityHandler = new SecurityHandler(this.traceFlag, this.logFile);
				synchronized (securityHandler) 
				{
					if (this.okPressed && ! this.cancelled)
					{
						FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - after show() - user pressed OK or Good state".getBytes());
						pCXP.exitResponse = securityHandler.processSecurityExit(agentBuffer,
								                                                 this.userIdField.getText(), 
								            							         new String(this.passwordField.getPassword()),
								            							         this.serverField.getText(),
								            							         new String(this.queueManagerPasswordField.getPassword()),
								            							         supportedVersion,
								            							         this.requireQMgrPassword);
						responseBytes = securityHandler.getResponseBuffer();
						
						FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - responseBuffer.length=" + responseBytes.length).getBytes());

					}
					else
					{
						FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - after show() - user pressed CANCEL".getBytes());
	    				// A cancel or missing credentials ends the channel with no reply.
	    				pCXP.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
					}		
				}
				
				break;

			case CMQXC.MQXR_INIT_SEC:
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - CMQXC.MQXR_INIT_SEC".getBytes());
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - connectionName=" + mqcd.connectionName).getBytes());
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - queueManagerName=" + mqcd.queueManagerName).getBytes());
				if (agentBuffer != null)
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - MQXR_INIT_SEC - abyte0.length=" + agentBuffer.length).getBytes());
				}
				
				// Non-blank remote user id and password from the channel definition fill the
				// fields first.
				if (mqcd.remoteUserId != null &&
				    (! "".equals(mqcd.remoteUserId.trim())))
				{
					this.userIdField.setText(mqcd.remoteUserId.trim());
				}
				if (mqcd.remotePassword != null &&
				    (! "".equals(mqcd.remotePassword.trim())))
				{
					this.passwordField.setText(mqcd.remotePassword.trim());
				}
				
				// Only the password length is logged, never its value.
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - MQEnvironment.userID: " + MQEnvironment.userID).getBytes());
				if (MQEnvironment.password != null)
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - MQEnvironment.password.length(): " + MQEnvironment.password.length()).getBytes());
				}
				else
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - MQEnvironment.password = null".getBytes());
				}
				
				// credentials given by the application take precedence
				try
				{
					// A null MQCSP is skipped; any exception here is logged, and the fields keep
					// their earlier values.
					MQConnectionSecurityParameters mqcsp = pCXP.getMQCSP();
					if (mqcsp != null)
					{
						FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - MQConnectionSecurityParameters is not NULL. getCSPUserId()=" + mqcsp.getCSPUserId()).getBytes());
						if (! "".equals(mqcsp.getCSPUserId().trim()))
						{
							this.userIdField.setText(mqcsp.getCSPUserId().trim());
						}
						if (! "".equals(mqcsp.getCSPPassword().trim()))
						{
							this.passwordField.setText(mqcsp.getCSPPassword().trim());
						}
					}
				}
				catch (Exception e)
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() - Exception: " + e.getLocalizedMessage()).getBytes());
				}
				
				// The reject checks come after the fields are filled; a match on either the
				// connection name or the queue manager name suppresses the channel.
				if (Reject.isConnectionNameRejected(mqcd.connectionName, this.traceFlag, this.logFile))
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - Stopped by RejectConName".getBytes());
					pCXP.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
					break;
				}
				if (Reject.isQueueManagerNameRejected(mqcd.queueManagerName, this.traceFlag, this.logFile))
				{
					FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - Stopped by RejectQMgrName".getBytes());
					pCXP.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
					break;
				}
				
				pCXP.exitResponse = CMQXC.MQXCC_OK;
				break;

			case CMQXC.MQXR_SEC_PARMS:
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - CMQXC.MQXR_SEC_PARMS".getBytes());
				
				/********************************************************
				 * This exit does not alter the identity or security    *
				 * context of the channel.                              *
				 ********************************************************/
			    pCXP.exitResponse = CMQXC.MQXCC_OK;
				break;	
				
			default:
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "securityExit() - CMQXC.?OTHER?".getBytes());
				FileLogger.logBytes(this.traceFlag, this.logFile, true, ("OTHER: CMQXC.MQXR_?? " + pCXP.exitReason).getBytes());

				/********************************************************
				 * Any other exit reason is unexpected                  *
				 ********************************************************/
				FileLogger.logBytes(this.traceFlag, this.logFile, true, "ERROR!! - Invoked with unexpected reason!!".getBytes());
			    pCXP.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
				break;	
		}
		
		FileLogger.logBytes(this.traceFlag, this.logFile, true, ("securityExit() <----- leaving pCXP.exitResponse = " + pCXP.exitResponse).getBytes());
		return responseBytes;
	}

	/**
	 * Acts when any of the MQAUSX_UID, MQAUSX_FILE or MQAUSX_ENCFILE system properties is set or
	 * the exit data is non-empty; null data with none of the properties set does nothing. On a
	 * successful parse, user id, password and queue manager password are overwritten, the server
	 * name only when serverNameFlow is true and the parsed name is non-empty, and okPressed is
	 * set. On failure okPressed and requestSent are cleared, so the dialog can still be shown.
	 */
	private void loadCredentials(String securityData,
			                     boolean serverNameFlow)
	{
		if ((System.getProperty("MQAUSX_UID") != null) || 
	     	(System.getProperty("MQAUSX_FILE") != null) ||
	     	(System.getProperty("MQAUSX_ENCFILE") != null) ||
	     	((! "".equals(securityData)) && 
	     	 securityData != null))
	    {
		    /**
		     * Take the credentials from the system properties or the
		     * security exit data. If none are found, the values in
		     * the user interface are used.
		     */
			SecurityExitData exitData = new SecurityExitData(this.traceFlag, this.logFile);
			synchronized (exitData) 
			{
				if (exitData.parseSecurityUserData(securityData))
				{
					this.userIdField.setText(exitData.getUserId());
					
				    this.passwordField.setText(exitData.getPassword());
					
					if (serverNameFlow)
					{
						 if (! "".equals(exitData.getServerName()))
						 {
							 this.serverField.setText(exitData.getServerName());  
						 }
					}
					
					this.queueManagerPasswordField.setText(exitData.getQMgrPassword());
						
					this.okPressed = true;
				}
				else
				{
					this.okPressed = false;
				    this.requestSent = false;
				}
			}
	    }
	}

	/**
	 * Returns the field text as it stands at call time, whether typed, preset or loaded from exit
	 * data.
	 */
	public String getUserId()
	{
		return this.userIdField.getText();
	}
}
