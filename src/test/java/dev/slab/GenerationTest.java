/*
 * Tests text generation on a session that SessionFixture opens with a "generative" model, using a
 * four-message chat as the shared input. Each test calls generate, which clears the collected
 * segments and streams into one SlabOutput that all calls in the test reuse and that is closed
 * after the test. The assertions pin the streamed pieces, the full text, the finish reasons and
 * the token counts for streaming, one-shot run, stop strings, length limits, cancelling, prompt
 * caching, image frames and error codes.
 */
package dev.slab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenerationTest extends SessionFixture {
    /**
     * Shared by every generate call in a test, so each later call replaces the text, finish reason
     * and counts the test reads next; closeOutput releases it.
     */
    private final SlabOutput output = new SlabOutput();
    /**
     * Holds the streamed pieces in order; generate empties it first, so a test only sees the
     * latest call.
     */
    private final List<String> segments = new ArrayList<>();

    @Before
    public void openChat() throws Exception {
        open("generative");
        // The test model's reply equals the last user message, so this chat yields "say it again"
        // from a 9-token prompt.
        input.addMessage("system", "be brief").addMessage("user", "hello there world")
                .addMessage("assistant", "hi").addMessage("user", "say it again");
    }

    @After
    public void closeOutput() {
        output.close();
    }

    void generate() throws SlabException {
        segments.clear();
        // segments::add is the callback that receives each piece of text as it is produced.
        session.generate(input, output, segments::add);
    }

    @Test
    public void chatStreamsWordByWord() throws Exception {
        generate();
        // Each piece after the first keeps its leading space, so joining the pieces gives
        // fullText.
        assertEquals(Arrays.asList("say", " it", " again"), segments);
        assertEquals("say it again", output.fullText());
        assertEquals(Slab.FINISH_EOS, output.finishReason());
        // A fresh session has nothing cached yet; three generated tokens, one for each word of the
        // reply.
        assertEquals(9, output.promptTokens());
        assertEquals(0, output.cachedPromptTokens());
        assertEquals(3, output.generatedTokens());
    }

    @Test
    public void runGivesTheWholeReply() throws Exception {
        // run hands back a new output that this try block closes along with the prompt; three
        // words give 3 prompt tokens.
        try (SlabInput prompt = new SlabInput().setPrompt("tell me more"); SlabOutput all = session.run(prompt)) {
            assertEquals("tell me more", all.text());
            assertEquals("tell me more", all.fullText());
            assertEquals(3, all.promptTokens());
        }
    }

    @Test
    public void stopLengthAndCancelEndGeneration() throws Exception {
        // The stop string starts inside " it again", and the test expects the stream to end after
        // " it" with FINISH_STOP.
        input.addStop("it a");
        generate();
        assertEquals(Arrays.asList("say", " it"), segments);
        assertEquals(Slab.FINISH_STOP, output.finishReason());
        // clear drops the chat and the stop string; a two-token cap cuts "one two three four" to
        // "one two".
        input.clear().setPrompt("one two three four").setMaxTokens(2);
        generate();
        assertEquals("one two", output.fullText());
        assertEquals(Slab.FINISH_LENGTH, output.finishReason());
        // The callback cancels on the first piece, so one token is counted and the reason is
        // FINISH_CANCELLED.
        session.generate(input, output, text -> session.cancel());
        assertEquals(Slab.FINISH_CANCELLED, output.finishReason());
        assertEquals(1, output.generatedTokens());
    }

    @Test
    public void promptIsCachedUntilReset() throws Exception {
        generate();
        // The new prompt starts with the previous 9 tokens, which are reported as cached out of
        // 13.
        input.addMessage("assistant", "say it again").addMessage("user", "bye");
        generate();
        assertEquals(13, output.promptTokens());
        assertEquals(9, output.cachedPromptTokens());
        // reset drops the cache, so the same prompt is counted again with 0 cached.
        session.reset();
        generate();
        assertEquals(0, output.cachedPromptTokens());
    }

    @Test
    public void aFrameCountsAsOneToken() throws Exception {
        // Three words plus one 1x1 frame give 4 prompt tokens.
        try (SlabFrame frame = SlabInputTest.gray(1, 1, 0)) {
            input.clear().addMessage("user", "what is this", frame);
            generate();
            assertEquals(4, output.promptTokens());
            assertEquals("what is this", output.fullText());
        }
    }

    @Test
    public void samplingSettingsChain() throws Exception {
        // Each sampling setter returns the same input; this model's reply stays the same under
        // them.
        assertSame(input, input.setTemperature(.7f).setTopP(.9f).setTopK(40).setMinP(.05f).setRepeatPenalty(1.1f)
                .setSeed(Long.MIN_VALUE).setJsonSchema("{}").setAmountDecimals(2));
        generate();
        assertEquals("say it again", output.fullText());
    }

    @Test
    public void errorsAreReported() throws Exception {
        // nextToken with no started generation gives INVALID_ARG; a context of 8 is smaller than
        // the 9-token prompt.
        assertEquals(SlabException.INVALID_ARG, SlabFrameTest.code(() -> session.nextToken(output)));
        session.setContextLength(8);
        assertEquals(SlabException.CONTEXT_OVERFLOW, SlabFrameTest.code(() -> session.start(input, output)));
        // Reopening the session on a plain tensor model makes start fail with UNSUPPORTED.
        open("input x f32 1", "output y f32 1");
        assertEquals(SlabException.UNSUPPORTED, SlabFrameTest.code(() -> session.start(input, output)));
    }
}
