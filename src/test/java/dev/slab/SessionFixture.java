package dev.slab;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A config, an input and a session on model files that a test writes, closed after each test. */
abstract class SessionFixture {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final SlabConfig config = new SlabConfig();
    final SlabInput input = new SlabInput();
    SlabSession session;

    @After
    public void close() {
        input.close();
        if (session != null) session.close();
        config.close();
    }

    /** Opens a model of the given lines, on the same session from the second call on. */
    SlabSession open(String... lines) throws Exception {
        if (session == null) session = new SlabSession(config);
        session.open(SlabSessionTest.write(folder.newFile(), lines));
        return session;
    }
}
