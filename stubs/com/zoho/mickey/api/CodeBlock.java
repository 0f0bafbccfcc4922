// Stand-in for the platform's code block: runs a block of work and calls its handler around it.
package com.zoho.mickey.api;

public class CodeBlock {

    /** Called around the block: before it, on success or on failure, and always at the end. */
    public interface Handler {
        void invokeBefore(CodeBlock cb);

        void invokeOnSuccess(CodeBlock cb);

        void invokeOnFailure(CodeBlock cb, Throwable t);

        void invokeFinally(CodeBlock cb);
    }

    /** The work to run. */
    public interface Block {
        void run() throws Exception;
    }

    private final Handler handler;

    public CodeBlock(Handler handler) {
        this.handler = handler;
    }

    /** Runs block between the handler's calls. A failure of the block is thrown on after invokeFinally. */
    public void execute(Block block) throws Exception {
        handler.invokeBefore(this);
        try {
            try {
                block.run();
            } catch (Throwable t) {
                handler.invokeOnFailure(this, t);
                throw t;
            }
            handler.invokeOnSuccess(this);
        } finally {
            handler.invokeFinally(this);
        }
    }
}
