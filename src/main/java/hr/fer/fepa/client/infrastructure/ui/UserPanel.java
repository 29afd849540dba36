/*
 * Builds a panel that shows a JMBAG and a name as large left-aligned labels stacked in one column,
 * with an optional photo on the east side scaled to 100 pixels high. Each constructor that takes
 * data first builds the layout through the no-argument constructor and then fills the labels. The
 * photo is set only when its URL or bytes are non-null. main opens the panel in a frame on the
 * Swing thread for a visual check.
 */
package hr.fer.fepa.client.infrastructure.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class UserPanel extends JPanel {
	
	private Icon pictureIcon;
	private JLabel lblName;
	private JLabel lblJmbag;
	private JLabel lblPicture;

	/**
	 * Create the panel.
	 */
	public UserPanel() {
		setLayout(new BorderLayout(0, 0));
		
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		// Zero rows with one column makes each added row panel a new line of equal height, however
		// many rows are added.
		panel.setLayout(new GridLayout(0, 1, 0, 0));
		
		JPanel jmbagPanel = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) jmbagPanel.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		panel.add(jmbagPanel);
		
		JLabel lblJmbagCaption = new JLabel("JMBAG:");
		lblJmbagCaption.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		jmbagPanel.add(lblJmbagCaption);
		
		lblJmbag = new JLabel("");
		lblJmbag.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		jmbagPanel.add(lblJmbag);
		
		JPanel namePanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) namePanel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		panel.add(namePanel);
		
		JLabel lblNewLabel = new JLabel("Name:");
		lblNewLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		namePanel.add(lblNewLabel);
		
		lblName = new JLabel("");
		lblName.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		namePanel.add(lblName);
		
		JPanel picturePanel = new JPanel();
		FlowLayout flowLayout_2 = (FlowLayout) picturePanel.getLayout();
		flowLayout_2.setAlignment(FlowLayout.RIGHT);
		add(picturePanel, BorderLayout.EAST);
		
		lblPicture = new JLabel("");
		picturePanel.add(lblPicture);
		
	}

	public UserPanel(String name, String jmbag) {
		this();
		lblName.setText(name);
		lblJmbag.setText(jmbag);
	}
	
	public UserPanel(String name, String jmbag, URL pictureUrl) {
		this();
		lblName.setText(name);
		lblJmbag.setText(jmbag);
		if(pictureUrl != null) {
			lblPicture.setIcon(scaled(new ImageIcon(pictureUrl)));
		}
	}
	
	public UserPanel(String name, String jmbag, byte[] pictureBytes) {
		this();
		lblName.setText(name);
		lblJmbag.setText(jmbag);
		if(pictureBytes != null) {
			lblPicture.setIcon(scaled(new ImageIcon(pictureBytes)));
		}
	}

	private ImageIcon scaled(ImageIcon icon) {
		double height = icon.getIconHeight();
		double width = icon.getIconWidth();
		
		// Scales to a fixed 100-pixel height and keeps the aspect ratio. For example, a 400x300
		// image gives ratio 100/300 and a 133x100 result, because the int cast truncates 133.33.
		double ratio = 100 / height;
		Image image = icon.getImage();
		Image newimg = image.getScaledInstance((int)(width * ratio), 100,  java.awt.Image.SCALE_SMOOTH);
		return new ImageIcon(newimg);
	}
	
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            
        	// A malformed URL leaves pictureUrl null, so the panel is shown without a photo
        	// instead of failing.
        	URL pictureUrl = null;
			try {
				pictureUrl = new URL("https://people.example/portfolio/Ana%20Anic.JPG");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			UserPanel userPanel = new UserPanel("Ana Anic", "01010101", pictureUrl);
            frame.add(userPanel, BorderLayout.CENTER);

            frame.pack();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }

}
