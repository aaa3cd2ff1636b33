package unnamed;

public class CourseIds {
}
