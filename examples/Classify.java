/*
 * Classifies one image with a model through the slab bindings: prints the runtime version, each
 * top-k row (label and score) and the latency. Run after the build, from the project root:
 *
 *   java -cp target/classes -Djava.library.path=target/native examples/Classify.java MODEL IMAGE
 */
import dev.slab.Slab;
import dev.slab.SlabConfig;
import dev.slab.SlabException;
import dev.slab.SlabFrame;
import dev.slab.SlabInput;
import dev.slab.SlabOutput;
import dev.slab.SlabSession;

public class Classify {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: Classify MODEL IMAGE");
            System.exit(2);
        }
        System.out.println("slab " + Slab.version());
        try (SlabConfig config = new SlabConfig();
                SlabSession session = new SlabSession(config, args[0]);
                SlabFrame frame = SlabFrame.fromFile(args[1]);
                SlabInput input = new SlabInput().setFrame(frame);
                SlabOutput output = session.run(input)) {
            for (SlabOutput.Classification row : output.topK(5)) {
                System.out.printf("%-12s %.3f%n", row.label, row.score);
            }
            System.out.printf("latency %.3f ms%n", output.latencyMs());
        } catch (SlabException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
