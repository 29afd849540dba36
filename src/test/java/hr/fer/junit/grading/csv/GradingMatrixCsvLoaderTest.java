package hr.fer.junit.grading.csv;

import static org.assertj.core.api.Assertions.assertThat;

import hr.fer.junit.grading.GradingMatrixModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GradingMatrixCsvLoaderTest {

    private static GradingMatrixModel load(byte[] bytes) throws IOException {
        return GradingMatrixCsvLoader.loadGradingMatrix(() -> new BufferedInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    void readsSemicolonFilesAndSkipsTheByteOrderMark() throws IOException {
        byte[] semicolons = "test group;minus percent;description\nbasic;25;Basic, with a comma\n".getBytes(StandardCharsets.UTF_8);
        byte[] bom = "\uFEFFtest group,minus percent,description\nbasic,25,Basic\n".getBytes(StandardCharsets.UTF_8);

        GradingMatrixModel fromSemicolons = load(semicolons);
        GradingMatrixModel fromBom = load(bom);

        assertThat(fromSemicolons.getMinusPercent("basic")).isEqualTo(25);
        assertThat(fromSemicolons.getTestGroupDisplayText("basic")).contains("Basic, with a comma");
        assertThat(fromBom.testGroups()).containsExactly("basic");
        assertThat(fromBom.getMinusPercent("basic")).isEqualTo(25);
    }
}
