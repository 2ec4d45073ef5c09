public class ElementsTest {
	static String solution(int n) {
		return null;
	}
}
