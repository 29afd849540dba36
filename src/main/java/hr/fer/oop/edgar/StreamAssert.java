/*
 * Provides an AssertJ check that two streams yield equal elements in the same order. The static
 * factory is its entry point.
 */
package hr.fer.oop.edgar;

import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Stream;

import org.assertj.core.api.AbstractAssert;
import org.assertj.core.internal.Failures;

public class StreamAssert extends AbstractAssert<StreamAssert, Stream<?>> {

    private Failures failures = Failures.instance();

    public StreamAssert(Stream<?> actual) {
        super(actual, StreamAssert.class);
    }

    /**
     * Walks both iterators in lockstep and fails at the first position where one side runs out or
     * the elements differ by Objects.equals. Example: actual [1, 2] against expected [1, 2, 3]
     * fails at position 2, reporting the missing 3. Both streams are consumed, so neither can be
     * reused afterwards.
     */
    public StreamAssert isEqualTo(Stream<?> expectedStream) {
        isNotNull();

        int position = 0;
        
        Iterator<?> actualIterator = actual.iterator();
        Iterator<?> expectedIterator = expectedStream.iterator();
        
        // failWithMessage throws, so the loop ends at the first mismatch. position advances only
        // after a matching pair.
        while (actualIterator.hasNext() || expectedIterator.hasNext()) {
            if (!actualIterator.hasNext() && expectedIterator.hasNext()) {
                failWithMessage("%nExpecting that stream does have element on position:%n  %d%nbut it is missing:%n  <%s>%n", position, expectedIterator.next());
            } else if(actualIterator.hasNext() && !expectedIterator.hasNext()) {
                failWithMessage("%nExpecting that stream does not have element on position:%n  %d%nbut it has:%n  <%s>%n", position, actualIterator.next());
            } else {
                Object actualObject = actualIterator.next();
                Object expectedObject = expectedIterator.next();
                
                if(!Objects.equals(actualObject, expectedObject)) {
                    failWithMessage("%nExpecting that stream on position %d has element:%n  <%s>%nbut it has:%n  <%s>%n", position, expectedObject, actualObject);                    
                } else {
                    position++;
                }
            }
        }
        

        return this;
    }
    
    public static StreamAssert assertThatStream(Stream<?> actualStream) {
        return new StreamAssert(actualStream);
    }
}
