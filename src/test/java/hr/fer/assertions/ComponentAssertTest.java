/*
 * Checks ComponentAssert against a BorderLayout panel holding a label and a button.
 * hasComponentTree compares a whole indented tree; hasComponents takes each expected line as a
 * prefix of the actual one. Names such as title and okButton come from the fields of the object
 * given to withFieldContainer.
 */
package hr.fer.assertions;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import hr.fer.oop.swing.ComponentAssert;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ComponentAssertTest {

    private JPanel panel = new JPanel(new BorderLayout());
    private JButton okButton = new JButton("OK");
    private JLabel title = new JLabel("Title");

    ComponentAssertTest() {
        panel.add(title, BorderLayout.NORTH);
        panel.add(okButton, BorderLayout.CENTER);
    }

    @Test
    void expectedLinesArePrefixesOfTheComponentTree() {
        ComponentAssert.assertThat(panel).withFieldContainer(this).hasComponentTree("""
                panel: JPanel Layout: java.awt.BorderLayout
                  title: JLabel [North]
                  okButton: JButton [Center]
                """);
        ComponentAssert.assertThat(panel).withFieldContainer(this).hasComponents("""
                title: JLab
                okButton: JButton [Cen
                """);

        // The label sits in North, so the South line fails.
        assertThatThrownBy(() -> ComponentAssert.assertThat(panel).withFieldContainer(this).hasComponents("""
                title: JLabel [South]
                okButton: JButton
                """)).isInstanceOf(AssertionError.class);
        // With no field container this line fails.
        assertThatThrownBy(() -> ComponentAssert.assertThat(panel).hasComponents("title: JLabel"))
                .isInstanceOf(AssertionError.class);
        // Even with field names, listing only the label fails, since the button's line is left
        // out.
        assertThatThrownBy(() -> ComponentAssert.assertThat(panel).withFieldContainer(this).hasComponents("title: JLabel"))
                .isInstanceOf(AssertionError.class);
    }
}
