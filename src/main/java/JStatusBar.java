import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Status bar for the south edge of a dialog: one component on the left, and cells on the right,
 * each set off from the one before by a separator.
 */
public class JStatusBar extends JPanel {
	protected JPanel rightPanel;

	public JStatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		rightPanel= new JPanel();
		rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.X_AXIS));
		add(rightPanel, BorderLayout.EAST);
	}

	public void setLeftComponent(JComponent component) {
		add(component, BorderLayout.CENTER);
	}

	public void addRightComponent(JComponent component) {
		rightPanel.add(Box.createHorizontalStrut(5));
		rightPanel.add(new JSeparator(JSeparator.VERTICAL));
		rightPanel.add(Box.createHorizontalStrut(5));
		rightPanel.add(component);
	}
}
