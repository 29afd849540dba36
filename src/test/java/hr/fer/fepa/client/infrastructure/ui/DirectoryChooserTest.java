/*
 * Checks DirectoryChooser through a null builder that scripts the open-dialog results, the
 * selected files and the exit-dialog answers, recording each dialog as an event. One test feeds
 * three directories and expects the first two, with a space and with a non-ASCII letter, to be
 * rejected with an error each before the plain one is returned. The other cancels twice and
 * expects an exit question each time, the second answered yes.
 */
package hr.fer.fepa.client.infrastructure.ui;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import hr.fer.fepa.commons.event.EventCollector;
import hr.fer.fepa.commons.misc.ExitException;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryChooserTest {

    private EventCollector<String> events = EventCollector.create();

    @Test
    void pathsWithSpacesOrNonAsciiLettersAreAskedAgain(@TempDir Path dir) throws Exception {
        Path spaced = Files.createDirectory(dir.resolve("my exam"));
        Path accented = Files.createDirectory(dir.resolve("ispit-č"));
        Path plain = Files.createDirectory(dir.resolve("exam"));
        // Each scripted answer is taken by one prompt, so the three approvals pair with the three
        // selected files in order.
        var chooser = DirectoryChooser.createNullBuilder(events)
                .willReturnOnOpenDialog(JFileChooser.APPROVE_OPTION, JFileChooser.APPROVE_OPTION, JFileChooser.APPROVE_OPTION)
                .willReturnSelectedFiles(spaced, accented, plain)
                .build();

        assertThat(chooser.choose()).isEqualTo(plain.toString());
        assertThat(events).filteredOn(e -> e.startsWith("showErrorDialog")).containsExactly(
                "showErrorDialog: {title=Directory error, message=Directory contains spaces. Try again selecting directory!}",
                "showErrorDialog: {title=Directory error, message=Directory contains non ASCII characters. Try again selecting directory!}");
    }

    @Test
    void cancellingAsksWhetherToExitEachTime() {
        var chooser = DirectoryChooser.createNullBuilder(events)
                .willReturnOnOpenDialog(JFileChooser.CANCEL_OPTION, JFileChooser.CANCEL_OPTION)
                .willReturnOnShowExitDialog(JOptionPane.NO_OPTION, JOptionPane.YES_OPTION)
                .build();

        // Answering yes ends choose with an ExitException of code 0 instead of a returned path;
        // the first no led to a second open dialog.
        assertThatThrownBy(chooser::choose).isInstanceOfSatisfying(ExitException.class, e -> assertThat(e.getCode()).isZero());
        assertThat(events).filteredOn(e -> e.startsWith("showExitDialog")).hasSize(2);
    }
}
