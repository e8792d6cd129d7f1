package chat.hoppr.android.features.summarize

import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Channel catch-up summarizer with two tiers:
 *  1. On-device Gemini Nano via AICore, reflectively probed.
 *  2. A heuristic summarizer (see [HeuristicSummarizer]).
 *
 * AICore access is reflective so the module runs without the SDK on the
 * classpath. If the reflection probe fails, the model call throws or times
 * out, or it returns blank text, the summarizer falls back to the heuristic path.
 */
object ChannelSummarizer {

    private const val NANO_TIMEOUT_MS = 8_000L
    private const val AICORE_MODEL_CLASS = "com.google.ai.edge.aicore.GenerativeModel"
    private const val AICORE_CONFIG_CLASS = "com.google.ai.edge.aicore.GenerationConfig"

    @Volatile
    private var aiCoreState: AiCoreState? = null

    private sealed class AiCoreState {
        data class Available(val modelClass: Class<*>) : AiCoreState()
        object Unavailable : AiCoreState()
    }

    suspend fun summarize(
        messages: List<ChatMessageLite>,
        style: SummaryStyle = SummaryStyle.BULLET_LIST,
    ): SummaryOutcome = withContext(Dispatchers.Default) {
        // An empty list returns before AICore is probed or a prompt is built.
        if (messages.isEmpty()) {
            return@withContext SummaryOutcome.Unavailable("No messages to summarize.")
        }

        val nano = tryNano(messages = messages, style = style)
        if (nano != null) return@withContext nano

        // A heuristic failure becomes an Error outcome instead of propagating; a null message
        // falls back to a generic text.
        runCatching {
            val text = HeuristicSummarizer.summarize(messages, style)
            SummaryOutcome.Text(text, SummaryBackend.HEURISTIC)
        }.getOrElse { error ->
            SummaryOutcome.Error(
                error.message ?: "Summarization failed.",
            )
        }
    }

    private suspend fun tryNano(
        messages: List<ChatMessageLite>,
        style: SummaryStyle,
    ): SummaryOutcome.Text? {
        val state = resolveAiCore()
        if (state !is AiCoreState.Available) return null

        val prompt = buildPrompt(messages = messages, style = style)
        // A timeout after 8 s and any thrown error both yield null, so either case falls back to
        // the heuristic path. The blocking model call runs outside this coroutine, so the timeout
        // stops the wait even while the call itself has not returned.
        val text = withTimeoutOrNull(NANO_TIMEOUT_MS) {
            runCatching { CoroutineScope(Dispatchers.IO).async { invokeNano(state.modelClass, prompt) }.await() }.getOrNull()
        } ?: return null

        val sanitized = text.trim()
        // Whitespace-only output counts as no answer and also falls back.
        if (sanitized.isEmpty()) return null

        return SummaryOutcome.Text(
            sanitized.clampToWords(maxWords = 400),
            SummaryBackend.GEMINI_NANO,
        )
    }

    private fun resolveAiCore(): AiCoreState {
        aiCoreState?.let { return it }
        val resolved = runCatching {
            val modelClass = Class.forName(AICORE_MODEL_CLASS)
            Class.forName(AICORE_CONFIG_CLASS)
            AiCoreState.Available(modelClass)
        }.getOrElse {
            AiCoreState.Unavailable
        }
        aiCoreState = resolved
        return resolved
    }

    /**
     * Reflectively asks AICore for a one-shot completion through
     * `generateContent(String)` and reads the text of the response.
     */
    private fun invokeNano(modelClass: Class<*>, prompt: String): String {
        // Prefer the no-arg constructor; fall back to the one taking a model name.
        val model = try {
            modelClass.getDeclaredConstructor().newInstance()
        } catch (e: NoSuchMethodException) {
            modelClass.getDeclaredConstructor(String::class.java)
                .newInstance("gemini-nano")
        }

        val generateMethod = modelClass.methods.firstOrNull { method ->
            method.name == "generateContent" &&
                method.parameterTypes.size == 1 &&
                method.parameterTypes[0] == String::class.java
        } ?: throw NoSuchMethodException("generateContent(String) not found on AICore model")

        // Reflection wraps errors thrown by generateContent in InvocationTargetException;
        // unwrapping rethrows the model's own error.
        val response = runCatching { generateMethod.invoke(model, prompt) }
            .getOrElse { throwable ->
                if (throwable is InvocationTargetException) {
                    throw throwable.targetException
                }
                throw throwable
            } ?: throw IllegalStateException("AICore returned null response")

        // The getter-style name getText is tried before a method named text.
        val textMethod = response.javaClass.methods.firstOrNull { method ->
            method.name == "getText"
        } ?: response.javaClass.methods.firstOrNull { method ->
            method.name == "text"
        } ?: throw NoSuchMethodException("response.text/getText not found")

        return (textMethod.invoke(response) as? String)
            ?: throw IllegalStateException("AICore response.text was not a String")
    }

    private fun buildPrompt(messages: List<ChatMessageLite>, style: SummaryStyle): String {
        val prefix = when (style) {
            SummaryStyle.BULLET_LIST ->
                "Summarize the following chat as at most 5 short bullet points. " +
                    "Do not invent facts. Use neutral voice."
            SummaryStyle.PARAGRAPH ->
                "Summarize the following chat in one short paragraph (<=80 words). " +
                    "Do not invent facts. Use neutral voice."
        }
        // Each message becomes one "author: body" line; a body containing newlines spans several
        // lines.
        val body = messages.joinToString(separator = "\n") { "${it.author}: ${it.body}" }
        // The "---" lines mark where the chat text starts and ends.
        return "$prefix\n---\n$body\n---"
    }

    private fun String.clampToWords(maxWords: Int): String {
        // Example: "a  b\nc" splits into 3 tokens; with maxWords 2 this returns "a b...".
        // Whitespace is collapsed only when clamping happens.
        val tokens = split(Regex("\\s+"))
        if (tokens.size <= maxWords) return this
        return tokens.take(maxWords).joinToString(" ") + "..."
    }
}
